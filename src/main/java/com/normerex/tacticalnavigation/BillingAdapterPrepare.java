/*
 * Runs subscription billing for PrepareActivity. It watches the activity's task LiveData, turns
 * CheckPurchases and SubscrToPro requests into a billing-client connection, and reports results
 * back through scheduleTask with CheckPurchasesDone. The activity has to register it as a
 * lifecycle observer, because resume is where the observer, builder and client are created. Each
 * request sets currentBillingTask and then connects. onBillingSetupFinished branches on that task:
 * it either queries existing subscriptions or fetches SKU details and launches the purchase flow,
 * whose outcome returns through purchasesUpdatedListener.
 */
package com.normerex.tacticalnavigation;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.normerex.tacticalnavigation.model.AppTaskInfo;
import com.normerex.tacticalnavigation.model.Enums;

import java.util.ArrayList;
import java.util.List;

public class BillingAdapterPrepare implements LifecycleObserver {
    private PrepareActivity context;
    private BillingClient billingClient;
    private LiveData<AppTaskInfo> taskInfoChanged;
    /**
     * Product id taken from a SubscrToPro task; it is the single id queried in launchBillingFlow.
     */
    private String iapId = "";

    /**
     * Request that the next connection serves; when it is null, a successful setup is reported as
     * Interrupted.
     */
    private Enums.AppTaskName currentBillingTask = null;

    private BillingClient.Builder billingClientBuilder;
    /**
     * Counts reconnect attempts made by onBillingServiceDisconnected.
     */
    private int checkCount = 0;

    public BillingAdapterPrepare(PrepareActivity context) {
        this.context = context;
    }

    /**
     * The null checks mean repeated resumes reuse one LiveData registration, one builder and one
     * client. The billing library requires enablePendingPurchases before build.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            // The activity is the lifecycle owner, so LiveData drops this observer when the
            // activity is destroyed.
            taskInfoChanged.observe(context, taskInfoObserver);
        }
        if (billingClientBuilder == null) {
            billingClientBuilder = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases();
        }
        if (billingClient == null) {
            billingClient = billingClientBuilder.build();
        }
    }

    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        public void onBillingSetupFinished(BillingResult billingResult) {

            // Any non-OK setup result is reported as Interrupted by the else branch.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (currentBillingTask == null) {
                    context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, Enums.SubscribeStatus.Interrupted);
                    return;
                }
                switch (currentBillingTask) {
                    case CheckPurchases:
                        // Synchronous query limited to subscriptions.
                        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        List<Purchase> currentPurchases = queryPurchase.getPurchasesList();
                        String subscribedIapId = null;
                        if (currentPurchases != null && currentPurchases.size() > 0) {
                            // Only the first purchase and its first product id are used: one
                            // active subscription "X" reports "X", and an empty or null list
                            // reports null.
                            Purchase curItem = currentPurchases.get(0);
                            subscribedIapId = curItem.getSkus().get(0);
                            // Acknowledged only when it is auto-renewing and not yet acknowledged;
                            // the report below does not wait for the result.
                            if (curItem.isAutoRenewing() && !curItem.isAcknowledged()) {
                                acknowledgePurchase(curItem);
                            }
                        }
                        // Cleared before reporting, so a later setup with no new request reports
                        // Interrupted instead of querying again.
                        currentBillingTask = null;
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, subscribedIapId);
                        break;
                    case DoProAccountPurchase:
                        // The client is connected at this point, so SKU details can be fetched and
                        // the flow started.
                        launchBillingFlow();
                        break;
                }
            } else
                context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, Enums.SubscribeStatus.Interrupted);
        }

        public void onBillingServiceDisconnected() {
            // Retries after 10 seconds. checkCount++ <= 3 passes for counts 0 to 3, giving four
            // retries. A fifth disconnect sees 4 and resets the count to 0 without reconnecting,
            // and the one after that retries again. A successful setup does not clear the count.
            new Handler().postDelayed(() -> {
                if (checkCount++ <= 3)
                    startBillingConnection();
                else
                    checkCount = 0;
            }, 10000);
        }
    };

    /**
     * The billing library calls this with the outcome of a purchase flow started by
     * launchBillingFlow.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            // On success, the first purchase is acknowledged and its first product id is reported
            // as the subscribed item.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                switch (currentBillingTask) {
                    case DoProAccountPurchase:
                        acknowledgePurchase(purchases.get(0));
                        String subscribedItemId = purchases.get(0).getSkus().get(0);
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, subscribedItemId);
                        return;
                }
            }
            // A failed or cancelled purchase request is reported as Interrupted; any other task is
            // reported with null.
            switch (currentBillingTask) {
                case DoProAccountPurchase:
                    context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, Enums.SubscribeStatus.Interrupted);
                    return;
            }
            context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    };

    /**
     * Turns activity tasks into billing requests. A SubscrToPro task without a String payload is
     * ignored, and so is any other task name.
     */
    Observer<AppTaskInfo> taskInfoObserver = info -> {
        switch (info.appTaskName) {
            case CheckPurchases:
                currentBillingTask = Enums.AppTaskName.CheckPurchases;
                startBillingConnection();
                break;
            case SubscrToPro:
                if (info.data instanceof String) {
                    iapId = (String) info.data;
                    currentBillingTask = Enums.AppTaskName.DoProAccountPurchase;
                    startBillingConnection();
                }
                break;
        }
    };

    private void startBillingConnection() {
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Only DoProAccountPurchase fills the one-entry list, using the id stored from the SubscrToPro
     * task.
     */
    private void launchBillingFlow() {
        try {
            List<String> skuList = new ArrayList<>(1);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            switch (currentBillingTask) {
                case DoProAccountPurchase:
                    skuList.add(iapId);
                    params = params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    break;
            }

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // The flow launches only on OK with a non-empty list whose first entry matches the
                // requested id. Otherwise nothing is reported to the activity from here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    if (skuDetails.getSku().equals(skuList.get(0))) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        // The purchase result arrives later in purchasesUpdatedListener.
                        billingClient.launchBillingFlow(context, flowParams);
                    }
                }
            });
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Skips null and already-acknowledged purchases. The response code is read and discarded, so a
     * failed acknowledgement is not reported.
     */
    private void acknowledgePurchase(Purchase purchase) {
        try {
            if (purchase != null && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> billingResult.getResponseCode());
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
