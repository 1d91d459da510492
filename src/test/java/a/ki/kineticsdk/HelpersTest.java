package a.ki.kineticsdk;

import static org.junit.Assert.assertEquals;

import a.ki.kineticsdk.model.MotionModel;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static MotionModel sample() {
        MotionModel motion = new MotionModel();
        motion.setAccelerationX(1.5f);
        motion.setAccelerationY(-2.25f);
        motion.setAccelerationZ(9.75f);
        motion.setAlpha(0.5f);
        motion.setBeta(0.25f);
        motion.setGamma(-0.125f);
        motion.setAlphaAngle(90.0f);
        motion.setBetaAngle(180.5f);
        motion.setGammaAngle(359.0f);
        return motion;
    }

    @Test
    public void csvHeaderAndRowFollowTheSameColumns() {
        MotionModel motion = sample();
        assertEquals("timestamp,orientation,acceleration_x,acceleration_y,acceleration_z,alpha,beta,gamma,"
                + "alpha_angle,beta_angle,gamma_angle", MotionModel.MotionHeaders());
        assertEquals(motion.getTimestamp() + ",1,1.5,-2.25,9.75,0.5,0.25,-0.125,90.0,180.5,359.0",
                motion.encodeCSVNoHeaders());
    }

    @Test
    public void jsonCarriesMetaAndCsvData() throws Exception {
        MotionModel.setAdvertiserId("ad-id");
        MotionModel.setAppId("host.app");
        JSONObject json = new JSONObject(MotionModel.encodeJsonWithCSV("1,2\n3,4", 1234L));
        JSONObject meta = json.getJSONObject("meta");
        assertEquals("ad-id", meta.getString("device_id"));
        assertEquals(0, meta.getInt("os"));
        assertEquals("1.0.0", meta.getString("version"));
        assertEquals("android", meta.getString("origin"));
        assertEquals("host.app", meta.getString("app_id"));
        assertEquals(1234L, meta.getLong("start_timestamp"));
        assertEquals("1,2\n3,4", json.getString("data"));
    }

    @Test
    public void parcelRoundTripKeepsEveryValue() {
        MotionModel motion = sample();
        Parcel parcel = Parcel.obtain();
        motion.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MotionModel copy = (MotionModel) MotionModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(motion.encodeCSVNoHeaders(), copy.encodeCSVNoHeaders());
    }

    @Test
    public void gzipRoundTrip() throws Exception {
        String text = "timestamp,acceleration_x\n1700000000000,1.5 äöü";
        assertEquals(text, GzipUtils.decompress(GzipUtils.compress(text)));
    }
}
