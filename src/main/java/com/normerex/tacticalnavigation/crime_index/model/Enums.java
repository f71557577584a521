/*
 * Message kinds for TaskInfo: two request kinds, each with a matching Done result kind.
 */
package com.normerex.tacticalnavigation.crime_index.model;

public class Enums {
    public enum LiveDataMsg{
        GetCrimeIndexList,
        GetCrimeIndexListDone,
        GetCrimeIndexInfo,
        GetCrimeIndexInfoDone
    }
}
