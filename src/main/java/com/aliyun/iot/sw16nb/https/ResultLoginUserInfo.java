/*
 * Holds a parsed login response: a result code, a message, an operation time and a nested data
 * object. The data object groups an access and refresh token pair with their expiry values, a
 * small user profile, an auth code and an id. Every class here only stores and returns values; no
 * method checks, converts or links them. An unset int or long field reads as 0 and an unset
 * reference reads as null, so callers must handle both.
 */
package com.aliyun.iot.sw16nb.https;

public class ResultLoginUserInfo {

    private int Code;
    /**
     * Typed as Object, so any value kind can be held here and callers must check or cast before
     * use.
     */
    private Object Message;
    private String OperationTime;
    /**
     * Null until setData is called, so getData().getToken() needs a null check first.
     */
    private DataBean Data;

    public int getCode() {
        return Code;
    }

    public void setCode(int Code) {
        this.Code = Code;
    }

    public Object getMessage() {
        return Message;
    }

    public void setMessage(Object Message) {
        this.Message = Message;
    }

    public String getOperationTime() {
        return OperationTime;
    }

    public void setOperationTime(String OperationTime) {
        this.OperationTime = OperationTime;
    }

    public DataBean getData() {
        return Data;
    }

    public void setData(DataBean Data) {
        this.Data = Data;
    }

    /**
     * Payload of a login result; it has no link back to the outer object.
     */
    public static class DataBean {

        private TokenBean Token;
        private UserBean User;
        private String AuthCode;
        /**
         * Object-typed like Message, so the stored value may be a string, a number or null.
         */
        private Object IotId;

        public TokenBean getToken() {
            return Token;
        }

        public void setToken(TokenBean Token) {
            this.Token = Token;
        }

        public UserBean getUser() {
            return User;
        }

        public void setUser(UserBean User) {
            this.User = User;
        }

        public String getAuthCode() {
            return AuthCode;
        }

        public void setAuthCode(String AuthCode) {
            this.AuthCode = AuthCode;
        }

        public Object getIotId() {
            return IotId;
        }

        public void setIotId(Object IotId) {
            this.IotId = IotId;
        }

        /**
         * Pairs each token with its own expiry value; the two pairs are set independently and
         * nothing here keeps them consistent.
         */
        public static class TokenBean {

            private String AccessToken;
            /**
             * The unit and epoch of this value are not fixed here; 0 means it was never set.
             */
            private long AccessTokenUtcExpires;
            private String RefreshToken;
            private long RefreshUtcExpires;

            public String getAccessToken() {
                return AccessToken;
            }

            public void setAccessToken(String AccessToken) {
                this.AccessToken = AccessToken;
            }

            public long getAccessTokenUtcExpires() {
                return AccessTokenUtcExpires;
            }

            public void setAccessTokenUtcExpires(long AccessTokenUtcExpires) {
                this.AccessTokenUtcExpires = AccessTokenUtcExpires;
            }

            public String getRefreshToken() {
                return RefreshToken;
            }

            public void setRefreshToken(String RefreshToken) {
                this.RefreshToken = RefreshToken;
            }

            public long getRefreshUtcExpires() {
                return RefreshUtcExpires;
            }

            public void setRefreshUtcExpires(long RefreshUtcExpires) {
                this.RefreshUtcExpires = RefreshUtcExpires;
            }
        }

        /**
         * DisplayName and Avatar are Object-typed while Mobile is a String, so only Mobile can be
         * read without a cast.
         */
        public static class UserBean {

            private Object DisplayName;
            private String Mobile;
            private Object Avatar;

            public Object getDisplayName() {
                return DisplayName;
            }

            public void setDisplayName(Object DisplayName) {
                this.DisplayName = DisplayName;
            }

            public String getMobile() {
                return Mobile;
            }

            public void setMobile(String Mobile) {
                this.Mobile = Mobile;
            }

            public Object getAvatar() {
                return Avatar;
            }

            public void setAvatar(Object Avatar) {
                this.Avatar = Avatar;
            }
        }
    }
}
