/*
 * Holds the configured identity provider entities and serialises them into one JSON object. That
 * object has an array of each entity's own JSON and a format version number, so stored data can be
 * told apart by version.
 */
package org.cyvino.easysso.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SAMLData implements Serializable {
    private static final long serialVersionUID = -982715511337553842L;
    // JSON keys
    public static final String FIELD_IDPS = "idps";
    public static final String FIELD_DATA_VERSION = "version";
    /**
     * Written into every toJSON result under the version key.
     */
    public static final int DATA_VERSION = 3;

    private List<SAMLEntity> entities;

    public SAMLData() {
        entities = new ArrayList<>();
    }

    public List<SAMLEntity> getEntities() {
        return entities;
    }

    public void addEntity(SAMLEntity samlEntity) {
        // Entities keep the order they were added in, which is also their order in the JSON array.
        entities.add(samlEntity);
    }

    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        JSONArray jsonEntities = new JSONArray();

        for (SAMLEntity samlEntity : entities) {
            jsonEntities.put(samlEntity.toJSON());
        }

        data.put(FIELD_IDPS, jsonEntities);
        data.put(FIELD_DATA_VERSION, DATA_VERSION);

        return data;
    }
}
