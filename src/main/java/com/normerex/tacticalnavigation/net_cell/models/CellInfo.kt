/*
 * Groups four integer identifiers of a cell, none of which may be null.
 */
package com.normerex.tacticalnavigation.net_cell.models

data class CellInfo(val mcc: Int, val mnc: Int, val lac: Int, val cId: Int)
