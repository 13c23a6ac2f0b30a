/* Stand-in for the printer SDK (com.lvrenyang.io), which no registry here serves: the link's events. */
package com.lvrenyang.io;

public interface IOCallBack {
    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
