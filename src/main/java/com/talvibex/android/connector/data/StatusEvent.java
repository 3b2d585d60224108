/*
 * Data holder for one status report covering connection, power, transaction readiness and update
 * progress; boxed types let each value be null, which is distinct from false or zero.
 */
package com.talvibex.android.connector.data;

/**
 * Status reported by the PSP.
 */
@SuppressWarnings("unused")
public class StatusEvent {
    public Boolean pspConnectionAvailable;
    public String timestamp;
    public Boolean pluggedIn;
    public Boolean batteryCharging;
    public Integer batteryPercentage;
    public Boolean readyForTransaction;

    public String transactionStatus;

    public String updateStatus;
    public Integer updateProgress;
    public Float updateEta;
}
