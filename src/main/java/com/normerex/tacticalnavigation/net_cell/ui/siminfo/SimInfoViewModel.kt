/*
 * Declares an empty class with no members, constructor or supertype.
 */
package com.normerex.tacticalnavigation.net_cell.ui.siminfo

class SimInfoViewModel
