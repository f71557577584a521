/*
 * Message kinds: a list or city-info request, each with a matching completion result.
 */
package com.normerex.tacticalnavigation.medical_services.model;

public class Enums {

    public enum LiveDataMsg{
        GetHealthCareList,
        GetHealthCareListDone,
        GetHealthCareInfo,
        GetHealthCareInfoDone
    }
}
