/*
 * Holds one sample of motion values: a timestamp, an orientation, three acceleration components,
 * three alpha/beta/gamma rates and three alpha/beta/gamma angles. It turns samples into CSV rows
 * and a JSON upload envelope. Callers fill values through setters and mark each group done with
 * the public completion flags, which isComplete or isCompleteWithoutAngles then check.
 * encodeCSVNoHeaders reads fields reflectively in FIELD_NAMES order, matching the columns from
 * MotionHeaders. encodeJsonWithCSV wraps joined CSV text with metadata taken from static state
 * shared by all instances, so setAppId and setAdvertiserId belong before it. Parcelable support
 * writes and reads the eleven values in one fixed order.
 */
package a.ki.kineticsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;

public class MotionModel implements Parcelable {

    // Creates a CSV header
    public static String MotionHeaders() {
        // Joins the eleven CSV_NAMES in order, giving
        // "timestamp,orientation,acceleration_x,...,gamma_angle"; column order must stay in step
        // with FIELD_NAMES.
        return TextUtils.join(",", CSV_NAMES);
    }

    /**
     * Produces one data row whose columns line up with MotionHeaders because FIELD_NAMES lists
     * fields in the same order as CSV_NAMES. For example, a fresh instance yields the current
     * millisecond time, then 1, then nine zeros.
     */
    public String encodeCSVNoHeaders() {
        String[] values = new String[FIELD_NAMES.length];

        int i = 0;

        for (String fieldName : FIELD_NAMES) {
            try {
                // Each field is looked up by name through reflection, so renaming a field without
                // updating FIELD_NAMES empties its column.
                Field field = getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                values[i] = field.get(this).toString();
            } catch (Exception e) {
                // Any failure, including a null field value whose toString throws, leaves an empty
                // cell so the row keeps its column count.
                values[i] = "";
            }
            i++;
        }
        return TextUtils.join(",", values);
    }

    /**
     * Puts already-joined CSV text under "data" beside a "meta" object built from the shared
     * static appId and advertiserId plus fixed OS, version and origin values; startTimestamp is
     * passed through unchanged.
     */
    public static String encodeJsonWithCSV(String csv, long startTimestamp) {
        JSONObject jsonObject = new JSONObject();
        JSONObject meta = new JSONObject();
        try {
            meta.put(DEVICE_ID_FIELD_NAME, advertiserId);
            meta.put(OS_FIELD_NAME, OS_NAME_ANDROID);
            meta.put(VERSION_FIELD_NAME, KINETIC_VERSION_NUMBER);
            meta.put(ORIGIN_FIELD_NAME, ORIGIN_NAME_ANDROID);
            meta.put(APP_ID_FIELD_NAME, appId);
            meta.put(START_TIMESTAMP_FIELD_NAME, startTimestamp);
            jsonObject.put(META_FIELD_NAME, meta);
            jsonObject.put(DATA_FIELD_NAME, csv);
        } catch (Exception ex) {

        }
        return jsonObject.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the read order in the Parcel constructor exactly, or values
        // land in the wrong fields; the completion flags are not written.
        dest.writeLong(mTimestamp.longValue());
        dest.writeInt(mOrientation.intValue());
        dest.writeDouble(mAccelerationX.doubleValue());
        dest.writeDouble(mAccelerationY.doubleValue());
        dest.writeDouble(mAccelerationZ.doubleValue());

        dest.writeDouble(mAlpha.doubleValue());
        dest.writeDouble(mBeta.doubleValue());
        dest.writeDouble(mGamma.doubleValue());

        dest.writeDouble(mAlphaAngle.doubleValue());
        dest.writeDouble(mBetaAngle.doubleValue());
        dest.writeDouble(mGammaAngle.doubleValue());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MotionModel createFromParcel(Parcel source) {
            return new MotionModel(source);
        }

        @Override
        public MotionModel[] newArray(int size) {
            return new MotionModel[size];
        }
    };

    /**
     * Reads values in the order writeToParcel wrote them; the completion flags are not restored
     * and keep their default false.
     */
    private MotionModel(Parcel in)
    {
        mTimestamp = in.readLong();
        mOrientation = in.readInt();
        mAccelerationX = in.readDouble();
        mAccelerationY = in.readDouble();
        mAccelerationZ = in.readDouble();

        mAlpha = in.readDouble();
        mBeta = in.readDouble();
        mGamma = in.readDouble();

        mAlphaAngle = in.readDouble();
        mBetaAngle = in.readDouble();
        mGammaAngle = in.readDouble();
    }

    public MotionModel() {

        // Starts with the current wall-clock time in milliseconds and portrait orientation, so an
        // unfilled sample still encodes as a full row.
        mTimestamp = new Date().getTime();

        mOrientation = DEVICE_ORIENTATION_PORTRAIT;
        mAccelerationX = 0;
        mAccelerationY = 0;
        mAccelerationZ = 0;

        mAlpha = 0;
        mBeta = 0;
        mGamma = 0;

        mAlphaAngle = 0;
        mBetaAngle = 0;
        mGammaAngle = 0;

        // All three groups start incomplete; callers set the public flags once each group of
        // values has been supplied.
        accelerationCompleted = false;
        rotationRateCompleted = false;
        rotationCompleted = false;
    }

    public static void setAppId(String appId) {
        MotionModel.appId = appId;
    }

    public static String getAdvertiserId() {
        return advertiserId;
    }

    public static void setAdvertiserId(String advertiserId) {
        MotionModel.advertiserId = advertiserId;
    }

    public long getTimestamp() {
        return mTimestamp.longValue();
    }

    public Number getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Number orientation) {
        mOrientation = orientation;
    }

    public Number getAccelerationX() {
        return mAccelerationX;
    }

    public void setAccelerationX(Number accelerationX) {
        this.mAccelerationX = accelerationX;
    }

    public Number getAccelerationY() {
        return mAccelerationY;
    }

    public void setAccelerationY(Number accelerationY) {
        this.mAccelerationY = accelerationY;
    }

    public Number getAccelerationZ() {
        return mAccelerationZ;
    }

    public void setAccelerationZ(Number accelerationZ) {
        this.mAccelerationZ = accelerationZ;
    }

    public void setAlpha(Number alpha) {
        mAlpha = alpha;
    }

    public void setBeta(Number beta) {
        this.mBeta = beta;
    }

    public void setGamma(Number gamma) {
        this.mGamma = gamma;
    }

    public void setAlphaAngle(Number alphaAngle) {
        mAlphaAngle = alphaAngle;
    }

    public void setBetaAngle(Number betaAngle) {
        this.mBetaAngle = betaAngle;
    }

    public void setGammaAngle(Number gammaAngle) {
        this.mGammaAngle = gammaAngle;
    }

    /**
     * True once the acceleration and rotation-rate groups are marked, ignoring the angle group
     * that isComplete also requires.
     */
    public boolean isCompleteWithoutAngles() {
        return accelerationCompleted && rotationRateCompleted;
    }

    public boolean isComplete() {
        return accelerationCompleted && rotationRateCompleted && rotationCompleted;
    }

    /**
     * Values are held as Number so setters accept any numeric type; the serialized names match
     * CSV_NAMES.
     */
    @SerializedName("timestamp")
    private Number mTimestamp;

    @SerializedName("orientation")
    private Number mOrientation;

    @SerializedName("acceleration_x")
    private Number mAccelerationX;

    @SerializedName("acceleration_y")
    private Number mAccelerationY;

    @SerializedName("acceleration_z")
    private Number mAccelerationZ;

    /**
     * Public completion flag for the acceleration group; rotationRateCompleted and
     * rotationCompleted below cover the rates and angles.
     */
    public boolean accelerationCompleted;

    @SerializedName("alpha")
    private Number mAlpha;

    @SerializedName("beta")
    private Number mBeta;

    @SerializedName("gamma")
    private Number mGamma;

    public boolean rotationRateCompleted;

    @SerializedName("alpha_angle")
    private Number mAlphaAngle;

    @SerializedName("beta_angle")
    private Number mBetaAngle;

    @SerializedName("gamma_angle")
    private Number mGammaAngle;

    public boolean rotationCompleted;

    /**
     * Shared by every instance and read only by encodeJsonWithCSV, so they must be set before
     * encoding a batch.
     */
    private static String appId;
    private static String advertiserId = MotionModel.EMPTY_ADVERTISER_ID;

    private static final String[] CSV_NAMES =  {
            "timestamp",
            "orientation",
            "acceleration_x",
            "acceleration_y",
            "acceleration_z",
            "alpha",
            "beta",
            "gamma",
            "alpha_angle",
            "beta_angle",
            "gamma_angle",
    };

    /**
     * Java field names read reflectively by encodeCSVNoHeaders; entry i must be the field for
     * CSV_NAMES entry i.
     */
    private static final String[] FIELD_NAMES =  {
            "mTimestamp",
            "mOrientation",
            "mAccelerationX",
            "mAccelerationY",
            "mAccelerationZ",
            "mAlpha",
            "mBeta",
            "mGamma",
            "mAlphaAngle",
            "mBetaAngle",
            "mGammaAngle",
    };

    /**
     * Keys of the JSON envelope built by encodeJsonWithCSV.
     */
    private static final String META_FIELD_NAME = "meta";
    private static final String DEVICE_ID_FIELD_NAME = "device_id";
    private static final String OS_FIELD_NAME = "os";
    private static final String VERSION_FIELD_NAME = "version";
    private static final String ORIGIN_FIELD_NAME = "origin";
    private static final String APP_ID_FIELD_NAME = "app_id";
    private static final String START_TIMESTAMP_FIELD_NAME = "start_timestamp";
    private static final String DATA_FIELD_NAME = "data";

    private static final int NO_ACTIVITY = 0;
    public static final String EMPTY_ADVERTISER_ID = "00000000-0000-0000-0000-000000000000";
    private static final int OS_NAME_ANDROID = 0;
    /**
     * Orientation codes stored in mOrientation; the no-argument constructor defaults to portrait.
     */
    public static final int DEVICE_ORIENTATION_PORTRAIT = 1;
    public static final int DEVICE_ORIENTATION_LANDSCAPE = 0;
    private static final String KINETIC_VERSION_NUMBER = "1.0.0";
    private static final String ORIGIN_NAME_ANDROID = "android";


    @Override
    public String toString(){
        // Returns a fixed label rather than field values; encodeCSVNoHeaders gives the data
        // itself.
        return "MotionModel";
    }
}
