/*
 * Public fields describing one terminal's identity, sales location, model, software version and
 * link speed; the nested Printer type declares no members.
 */
package com.talvibex.android.connector.data;

/**
 * Terminal-related information.
 */
public class TerminalInfo {

    public Integer terminalId;

    public String hardwareId;

    public String name;

    public String salesLocationName;

    public String modelName;

    public String revision;

    public String version;

    public Integer linkSpeed;

    public Printer printer;

    public final class Printer {
    }
}
