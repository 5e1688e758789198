/*
 * Maps each named constant to a fixed string key, held in rawValue and readable within this
 * package.
 */
package jp.co.veltarix.dev;

public enum VestGlobal {
    USER_AGENT("vest_useragent"),
    APP_ID("vest_appid"),
    VEST_CONFIG("vest_config"),
    VEST_API_KEY("vest_api_key"),
    UIID("uiid"),

    VEST_USER("vest_user"),

    VEST_LOG_TAG("vestLog");


    private VestGlobal(String rawValue) {
        this.rawValue = rawValue;

    }

    final String rawValue;
}
