// Stand-in for Fabric's Kit (io.fabric.sdk.android): a plug-in that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
