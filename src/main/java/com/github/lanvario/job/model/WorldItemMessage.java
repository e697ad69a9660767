/*
 * Parses one JSON message of type "world" into feature points and arrow placement. The constructor
 * checks the outer object, keeps itemKey and the data object, then processData fills the fields. A
 * features entry in data becomes Coordinate objects, and itemKey "arrow" reads hidden, position,
 * angles, scale and rotation strings; one message can carry both. Structural failures throw
 * LanvarioInvalidJSONException, number-format failures NumberFormatException.
 */
package com.github.lanvario.job.model;

import com.github.lanvario.job.exception.LanvarioInvalidJSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model object for a world item message.
 */
public class WorldItemMessage {

    // Keys in frame message
    public static final String TYPE_FIELD = "type";
    public static final String WORLD_ITEM_TYPE = "world";
    public static final String DATA_FIELD = "data";

    // Keys in data field, for feature points messages
    public static final String DATA_FEATURES_FIELD = "features";

    // Key in frame message identifying the item
    public static final String ITEM_KEY_FIELD = "itemKey";

    // Keys in data field, keyed on ITEM_KEY_FIELD == 'arrow' items
    public static final String ARROW_ITEM_KEY = "arrow";
    public static final String ARROW_HIDDEN_KEY = "hidden";
    public static final String ARROW_POSITION_KEY = "position";
    public static final String ARROW_ANGLES_KEY = "angles";
    public static final String ARROW_SCALE_KEY = "scale";
    public static final String ARROW_ROTATION_KEY = "rotation";

    // Parsed feature points
    private final List<Coordinate> featurePoints = new ArrayList<>();

    // Parsed arrow info - position, angles, and scale are arrays of length 3
    private float[] position;
    /**
     * position, angles and scale stay null, and rotation stays 0, unless this is an arrow message
     * whose hidden flag is false.
     */
    private float[] angles;
    private float[] scale;
    private float rotation;

    // Original data object
    private final String itemKey;
    private final JSONObject data;

    // Arrow hidden state.
    private boolean hidden;

    /**
     * Throws LanvarioInvalidJSONException unless "data" is present and "type" equals "world". The
     * data check runs first.
     */
    public WorldItemMessage(final JSONObject object) {
        this.assertHasField(object, DATA_FIELD);

        // optString gives a non-null result, so a missing type fails this check just as a wrong
        // one does.
        if (!WORLD_ITEM_TYPE.equals(object.optString(TYPE_FIELD))) {
            badData(object, "Field " + TYPE_FIELD + " did not have expected value of '"
                    + WORLD_ITEM_TYPE + "'");
        }

        // optString never yields null here, so isArrowMessage can compare without a null check.
        this.itemKey = object.optString(ITEM_KEY_FIELD);
        // optJSONObject yields null if data is present but is not a JSON object.
        this.data = object.optJSONObject(DATA_FIELD);
        this.processData();
    }

    private void processData() {
        if (this.isFeaturePointsMessage()) {
            this.processFeaturePoints();
        }

        if (this.isArrowMessage()) {
            this.processArrow();
        }
    }

    public boolean isFeaturePointsMessage() {
        // True when data has a features entry; its value type is not checked here, and
        // processFeaturePoints treats a non-array as no points.
        return this.hasField(this.data, DATA_FEATURES_FIELD);
    }

    public boolean isArrowMessage() {
        return ARROW_ITEM_KEY.equals(this.itemKey);
    }

    private void processFeaturePoints() {
        final JSONArray array = this.data.optJSONArray(DATA_FEATURES_FIELD);

        // A features value that is null or no array carries no points.
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element is turned into text and handed to the Coordinate constructor as is.
            final String coord = array.optString(i);

            if (coord != null) {
                this.featurePoints.add(new Coordinate(coord));
            }
        }
    }

    private void processArrow() {
        // A missing hidden key reads as false, so the arrow is parsed; when hidden is true, the
        // early return leaves every placement field unset.
        this.hidden = this.data.optBoolean(ARROW_HIDDEN_KEY);
        if (this.hidden) {
            return;
        }
        // Each value is a comma-separated string such as "0.1,-0.5,2", which becomes {0.1f, -0.5f,
        // 2f}; a missing key falls to the all-zero default below.
        final String positionValue = this.data.optString(ARROW_POSITION_KEY);
        final String anglesValue = this.data.optString(ARROW_ANGLES_KEY);
        final String scaleValue = this.data.optString(ARROW_SCALE_KEY);
        final String rotationValue = this.data.optString(ARROW_ROTATION_KEY);

        this.position = this.parseStringDataToFloatArray(positionValue);
        this.angles = this.parseStringDataToFloatArray(anglesValue);
        this.scale = this.parseStringDataToFloatArray(scaleValue);
        // A missing or non-numeric rotation throws NumberFormatException rather than
        // LanvarioInvalidJSONException.
        this.rotation = Float.parseFloat(rotationValue);
    }

    private float[] parseStringDataToFloatArray(final String floatString) {
        // Limit -1 keeps trailing empty parts, so "1,2," splits into three and then throws
        // NumberFormatException. Any other part count, such as "1,2", returns zeros.
        String[] stringValues = floatString.split(",", -1);
        if (stringValues.length != 3) {
            return new float[] { 0f, 0f, 0f };
        }
        return new float[] {
            Float.parseFloat(stringValues[0]),
            Float.parseFloat(stringValues[1]),
            Float.parseFloat(stringValues[2])
        };
    }

    /**
     * Returns the internal list, not a copy; it is empty rather than null when no features were
     * parsed.
     */
    public List<Coordinate> getFeaturePoints() {
        return this.featurePoints;
    }

    public float[] getPosition() {
        return position;
    }

    public float[] getAngles() {
        return angles;
    }

    public float[] getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isHidden() {
        return hidden;
    }

    // -- Helpers for built-in JSON traversal checks.

    protected boolean hasField(final JSONObject object,
                               final String fieldName) {
        return object.has(fieldName) && object.opt(fieldName) != null;
    }

    protected void assertHasField(final JSONObject object,
                                  final String fieldName) {
        if (!this.hasField(object, fieldName)) {
            badData(object, "No '" + fieldName + "' field present on object. ");
        }
    }

    /**
     * Always throws, so no constructor check falls through; the message names the runtime class
     * and appends the whole object's JSON text.
     */
    protected void badData(final JSONObject object,
                           final String reason) {
        throw new LanvarioInvalidJSONException("Invalid JSON for expected object type ["
                + this.getClass().getSimpleName() + "]. " + reason + "Bad object: " + object.toString());
    }

    // -- Misc. overrides

    @Override
    public String toString() {
        // hidden and itemKey are left out; unparsed arrays print as null.
        return "WorldItemMessage{" +
                "featurePoints=" + featurePoints +
                ", position=" + Arrays.toString(position) +
                ", angles=" + Arrays.toString(angles) +
                ", scale=" + Arrays.toString(scale) +
                ", rotation=" + rotation +
                '}';
    }
}
