/*
 * Holds one user's session, store and account fields as plain strings. Lombok's @Data generates
 * the getters, setters, equals, hashCode and toString for every field, so the class has no logic
 * of its own.
 */
package jp.co.veltarix.dev;

import lombok.Data;

@Data
public class VestUser {

    private String sessionId;
    private String appId;
    private String guid;
    private String uiid;
    private String delete_time;
    private String create_time;
    private String lang;
    private String store;
    private String country;
    private String store_key;
    private String store_app_id;
    private String reset_token;
    private String identity_token;
    private String identity_token_duration;
    private String usepolicy_rev;
    private String currency_rev;
    private String tradelaw_rev;
    private String privacypolicy_rev;
    private String photon_app_id;

}
