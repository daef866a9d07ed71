// Stand-in for Fabric's kit type: a named part that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    /**
     * This returns the class name, whereas in Fabric the method is abstract and each kit supplies
     * its own identifier.
     */
    public String getIdentifier() {
        return getClass().getName();
    }
}
