// Stand-in for the ailabs SDK's OtaProgressRespData (not served by any registry): the answer to an
// OTA progress report, naming the device and the reported stage and result.
package datasource.implemention.data;

public class OtaProgressRespData {

    private final String productKey;
    private final String deviceName;
    private final String tag;
    private final String code;

    public OtaProgressRespData(String productKey, String deviceName, String tag, String code) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.tag = tag;
        this.code = code;
    }

    @Override
    public String toString() {
        return productKey + "/" + deviceName + " " + tag + " " + code;
    }
}
