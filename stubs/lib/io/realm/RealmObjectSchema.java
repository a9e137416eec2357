// Stand-in for Realm (see Realm): adding a field gives every stored object its default value.
package io.realm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RealmObjectSchema {
    private final JSONArray objects;

    RealmObjectSchema(JSONArray objects) {
        this.objects = objects;
    }

    /**
     * Ignores the attributes, which Realm applies as index, primary key or required.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Object initial = Number.class.isAssignableFrom(fieldType) || fieldType.isPrimitive() && fieldType != boolean.class ? 0
                : fieldType == Boolean.class || fieldType == boolean.class ? Boolean.FALSE : null;
        for (int i = 0; i < objects.size(); i++) {
            JSONObject object = objects.getJSONObject(i);
            if (!object.containsKey(fieldName)) {
                object.put(fieldName, initial);
            }
        }
        return this;
    }
}
