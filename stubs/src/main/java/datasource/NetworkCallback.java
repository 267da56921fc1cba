// Stand-in for the ailabs SDK's datasource.NetworkCallback (not served by any registry): the answer
// of a cloud request.
package datasource;

public interface NetworkCallback {

    void onSuccess(Object data);

    void onFailure(String errorCode, String errorMessage);
}
