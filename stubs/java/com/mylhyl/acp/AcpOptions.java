/* Stand-in for the Acp permission library: the permissions to ask for (see Acp). */
package com.mylhyl.acp;

public class AcpOptions {
    private String[] permissions = new String[0];

    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private final AcpOptions options = new AcpOptions();

        public Builder setPermissions(String... permissions) {
            options.permissions = permissions;
            return this;
        }

        public AcpOptions build() {
            return options;
        }
    }
}
