/* Stand-in for the Acp permission library: the answer to a request (see Acp). */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
