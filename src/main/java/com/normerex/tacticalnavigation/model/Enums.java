/*
 * Groups the enums for subscription status and for the task names that AppTaskInfo carries.
 */
package com.normerex.tacticalnavigation.model;

public class Enums {

    public enum SubscribeStatus {
        Interrupted,
    }

    public enum AppTaskName {
        CheckPurchases,
        DoProAccountPurchase,

        CheckPurchasesDone,
        SubscrToPro
    }

}
