/*
 * Holds an action name with an optional mode and id; isAction is true whenever action_ is
 * non-null, and the no-argument constructor leaves it null.
 */
package jp.co.veltarix.dev.vplug;

public class VplugAction {
    String action_ = null;
    String mode_ = null;
    String id_ = null;

    VplugAction() {}
    VplugAction(String action) {
        this.action_ = action;
    }

    public boolean isAction() {
        return this.action_ != null;
    }

    public void set(String mode, String _id) {
        this.mode_ = mode;
        this.id_ = _id;
    }

    public String getAction() {
        return this.action_;
    }
    public String getMode() {
        return this.mode_;
    }
    public String getId() {
        return this.id_;
    }
}
