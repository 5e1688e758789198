package jp.co.veltarix.dev;

/**
 * The in-app notifications that Vplug posts and MainActivity observes.
 */
public enum NotificationType {
    vplugWebview,
    vplugMail,
    vplugTopView
}
