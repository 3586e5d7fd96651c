// Stand-in for jlibtorrent's SessionParams (no native libtorrent).
package com.frostwire.jlibtorrent;

public final class SessionParams {
    private SettingsPack settings = new SettingsPack();

    public SessionParams() {}

    /** The stand-in session always uses plain java.io file access, so there is nothing to select. */
    public void setPosixDiskIO() {}

    public SettingsPack getSettings() { return settings; }

    public void setSettings(SettingsPack settings) { this.settings = settings; }
}
