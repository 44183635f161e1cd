/*
 * Holds one token-allocation request on its way to the server, built from a DataReqTokenFromApp
 * request, a database cursor row or a Parcel. Once the server answers, setValuesToResponse or
 * updateWithResponse copies in the token, the receive time and the client id, and sets status.
 * printStatus and printThirdType turn status codes 1 to 4 and the thirdType constants into display
 * labels. The Parcel constructor and writeToParcel must read and write the fields in the same
 * order.
 */
package com.wellevik.lib.database.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellevik.lib.net.data.AdaptiveTokenAllocationResponse;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.net.data.TokenAllocationResponse;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Utils;

/**
 * 어플리케이션으로부터 TokenAllocationRequest 를 수신했을 때 업데이트되는 내용
 */
public class DataReqTokenToServer implements Parcelable {

    /**
     * -1 marks a record with no database row. The cursor constructor also resets it to -1 when a
     * column is missing, so callers can test for it.
     */
    public long id = -1;
    public long idFromApp;
    public long requestDate;
    public long receiveDate;
    public String appId;
    public String token;
    public String clientId;
    public String packageName;
    public short transactionId;
    public int thirdType;
    public int status;

    public DataReqTokenToServer() {}

    /**
     * Reads the cursor's current row. If a column is missing, getColumnIndexOrThrow throws
     * IllegalArgumentException and it is caught here. Fields read before the gap keep their
     * values, later ones stay at their defaults, and id becomes -1.
     */
    public DataReqTokenToServer(Cursor cursor) {
        try {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            idFromApp = cursor.getLong(cursor.getColumnIndexOrThrow("_id_from_app"));
            requestDate = cursor.getLong(cursor.getColumnIndexOrThrow("request_date"));
            receiveDate = cursor.getLong(cursor.getColumnIndexOrThrow("receive_date"));
            appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
            token = cursor.getString(cursor.getColumnIndexOrThrow("token"));
            clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
            packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
            transactionId = cursor.getShort(cursor.getColumnIndexOrThrow("transaction_id"));
            thirdType = cursor.getInt(cursor.getColumnIndexOrThrow("third_type"));
            status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            id = -1;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. transactionId travels as an int and is
     * narrowed back to short here.
     */
    public DataReqTokenToServer(Parcel in) {
        this.id = in.readLong();
        this.idFromApp = in.readLong();
        this.requestDate = in.readLong();
        this.receiveDate = in.readLong();
        this.appId = in.readString();
        this.token = in.readString();
        this.clientId = in.readString();
        this.packageName = in.readString();
        this.transactionId = (short) in.readInt();
        this.thirdType = in.readInt();
        this.status = in.readInt();
    }

    /**
     * id stays -1 because no row exists yet. The token starts empty and receiveDate starts at 0
     * until a response fills them in. Status is supplied by the caller, for example 3, which
     * printStatus labels as requesting from the server.
     */
    public DataReqTokenToServer(DataReqTokenFromApp dataReqTokenFromApp, String clientId, short transactionId, int status) {
        this.idFromApp = dataReqTokenFromApp.id;
        this.requestDate = dataReqTokenFromApp.requestDate;
        this.receiveDate = 0;
        this.appId = dataReqTokenFromApp.appId;
        this.token = "";
        this.clientId = clientId;
        this.packageName = dataReqTokenFromApp.packageName;
        this.transactionId = transactionId;
        this.thirdType = dataReqTokenFromApp.thirdType;
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.idFromApp);
        dest.writeLong(this.requestDate);
        dest.writeLong(this.receiveDate);
        dest.writeString(this.appId);
        dest.writeString(this.token);
        dest.writeString(this.clientId);
        dest.writeString(this.packageName);
        // The short is written as an int; the Parcel constructor casts it back.
        dest.writeInt(this.transactionId);
        dest.writeInt(this.thirdType);
        dest.writeInt(this.status);
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " >> "
                + "id=" + id
                + ", idFromApp=" + idFromApp
                + ", requestDate=" + requestDate
                + ", receiveDate=" + receiveDate
                + ", appId=" + appId
                + ", token=" + token
                + ", clientId=" + clientId
                +", packageName=" + packageName
                + ", transactionId=" + transactionId
                + ", thirdType=" + thirdType
                + ", status=" + status + "]";
    }

    /**
     * TokenAllocationResponse 객체를 받았을 때 내부에 저장된 값을 추출해서 DataReqTokenToServer 객체값에 세팅해주는 함수
     * status 값도 함께 업데이트
     * @param tokenAllocationResponse
     */
    public void setValuesToResponse(TokenAllocationResponse tokenAllocationResponse, String clientId) {
        // Status follows the return code alone: SUCCESS gives 1 and any other code gives 2, even
        // if a token came back. idFromApp, requestDate and appId are left unchanged.
        this.token = tokenAllocationResponse.getToken();
        this.receiveDate = tokenAllocationResponse.getTimeMillis();
        this.clientId = clientId;
        if(tokenAllocationResponse.getReturnCode() == ResponseData.ReturnCode.SUCCESS)
            this.status = 1;
        else
            this.status = 2;
    }

    /**
     * Same as the overload above, except that appId is also overwritten from the response.
     */
    public void setValuesToResponse(AdaptiveTokenAllocationResponse adaptiveTokenAllocationResponse, String clientId) {
        this.token = adaptiveTokenAllocationResponse.getToken();
        this.receiveDate = adaptiveTokenAllocationResponse.getTimeMillis();
        this.clientId = clientId;
        this.appId = adaptiveTokenAllocationResponse.getAppId();
        if(adaptiveTokenAllocationResponse.getReturnCode() == ResponseData.ReturnCode.SUCCESS)
            this.status = 1;
        else
            this.status = 2;
    }

    /**
     * Unlike setValuesToResponse, status here depends on whether the token is empty according to
     * Utils.isEmpty, not on the return code, and appId is kept. For example, a response with an
     * empty token gives status 2 whatever its return code.
     */
    public void updateWithResponse(AdaptiveTokenAllocationResponse adaptiveTokenAllocationResponse, String clientId) {
        this.token = adaptiveTokenAllocationResponse.getToken();
        this.receiveDate = adaptiveTokenAllocationResponse.getTimeMillis();
        this.clientId = clientId;

        if(!Utils.isEmpty(this.token))
            this.status = 1;
        else
            this.status = 2;
    }

    /**
     * Declared with the raw Creator type. createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DataReqTokenToServer createFromParcel(Parcel source) {
            return new DataReqTokenToServer(source);
        }
        @Override
        public DataReqTokenToServer[] newArray(int size) {
            return new DataReqTokenToServer[size];
        }
    };

    /**
     * Matches thirdType against the four Constant values; any other value, including an unset 0
     * unless a constant equals it, gets the default unknown label.
     */
    public String printThirdType() {
        switch (thirdType) {
            case Constant.THIRD_TYPE_LIB_1X:
                return "라이브러리 1.x 탑재 버전";
            case Constant.THIRD_TYPE_LIB_2X:
                return "라이브러리 2.x 탑재 버전";
            case Constant.THIRD_TYPE_NOR_1X:
                return "일반 1.x 버전";
            case Constant.THIRD_TYPE_NOR_2X:
                return "일반 2.x 버전";
            default:
                return "알수없음";
        }
    }

    /**
     * 1 means the token was issued, 2 means issuing failed, 3 means a request to the server is in
     * progress, and 4 means the request itself failed. Any other code, such as the field's default
     * 0, gets the unknown label.
     */
    public String printStatus() {
        switch (status) {
            case 1:
                return "토큰 발급 성공";
            case 2:
                return "토큰 발급 실패";
            case 4:
                return "토큰 발급 요청 실패";
            case 3:
                return "서버에 토큰 요청중";
            default:
                return "알수없음";
        }
    }
}
