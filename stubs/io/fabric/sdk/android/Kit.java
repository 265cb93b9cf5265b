// Stand-in for Fabric's Kit (io.fabric.sdk.android): the base type of the kits handed to Fabric.with; the
// crash-reporting service is not rebuilt here.
package io.fabric.sdk.android;

public abstract class Kit {
}
