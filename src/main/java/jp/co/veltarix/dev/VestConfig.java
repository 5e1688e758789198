/*
 * A settings holder; Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package jp.co.veltarix.dev;

import lombok.Data;

@Data
public class VestConfig {
    private String endPoint;
    private String userAgent;
    private String identifier;
    private String appId;
    private String apiKey;
    private boolean isDebug;


}
