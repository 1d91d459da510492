/*
 * Pairs an integer id with a motion string; the id can be reassigned after construction, but the
 * string cannot.
 */
package a.ki.kineticsdk.model;

public class DBMotion {

    private int mId;
    private String mMotion;

    public DBMotion(int id, String motion){
        mId = id;
        mMotion = motion;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getMotion() {
        return mMotion;
    }
}
