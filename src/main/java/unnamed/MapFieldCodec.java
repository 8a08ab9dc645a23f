/*
 * Supplies map-field operations for lite protobuf messages: creating an empty mutable map, merging
 * one map field into another, and summing the serialized size of all entries.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.MapEntryLite;
import com.google.crypto.tink.shaded.protobuf.MapFieldLite;

import java.util.Iterator;
import java.util.Map;

public class MapFieldCodec {
  public Object newEmptyMap() {
    return MapFieldLite.emptyMapField().mutableCopy();
  }

  public Object mergeMaps(Object destMapField, Object srcMapField) {
    MapFieldLite mine = (MapFieldLite) destMapField;
    MapFieldLite other = (MapFieldLite) srcMapField;
    if (!other.isEmpty()) {
      // A frozen destination is copied before merging, so callers must keep the returned map
      // rather than assume the argument changed.
      if (!mine.isMutable()) {
        mine = mine.mutableCopy();
      }
      mine.mergeFrom(other);
    }
    return mine;
  }

  public int computeSize(int fieldNumber, Object mapField, Object mapEntry) {
    MapFieldLite mapFieldLite = (MapFieldLite) mapField;
    MapEntryLite mapEntryLite = (MapEntryLite) mapEntry;
    if (mapFieldLite.isEmpty()) {
      return 0;
    }
    Iterator it = mapFieldLite.entrySet().iterator();
    int size = 0;
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      // Each entry is sized as its own tagged message under fieldNumber.
      size += mapEntryLite.computeMessageSize(fieldNumber, entry.getKey(), entry.getValue());
    }
    return size;
  }
}
