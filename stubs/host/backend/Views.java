/*
 * Part of the stand-in for the app's REST backend (see BackendServer): the JSON shapes the app's
 * deserializers read, built from the stored state for the user who asks, plus the
 * stored images (data URIs in, image objects with five url sizes out) and the place categories.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Views {

    static final String[] SIZES = {"xsmall", "small", "medium", "large", "xlarge"};

    /**
     * The place types (GET place/types), in the fixed order of the app's R.array.categories: ids 0-29
     * carry the icons of Utils.getImageOfCategory, 30 is "other". {id, key, name, background_color}.
     */
    static final String[][] CATEGORIES = {
            {"airport", "Airport", "5C6BC0"},
            {"amusement_park", "Amusement park", "EC407A"},
            {"aquarium", "Aquarium", "29B6F6"},
            {"art_gallery", "Art gallery", "AB47BC"},
            {"bakery", "Bakery", "D4A373"},
            {"bar", "Bar", "EF5350"},
            {"beauty_salon", "Beauty salon", "F48FB1"},
            {"bowling_alley", "Bowling alley", "7E57C2"},
            {"cafe", "Cafe", "8D6E63"},
            {"car_rental", "Car rental", "78909C"},
            {"clothing_store", "Clothing store", "FF7043"},
            {"florist", "Florist", "66BB6A"},
            {"furniture_store", "Furniture store", "A1887F"},
            {"gym", "Gym", "FFA726"},
            {"health", "Health", "26A69A"},
            {"laundry", "Laundry", "4DD0E1"},
            {"leisure", "Leisure", "9CCC65"},
            {"library", "Library", "8E24AA"},
            {"lodging", "Lodging", "3949AB"},
            {"movie_theater", "Movie theater", "D81B60"},
            {"museum", "Museum", "6D4C41"},
            {"night_club", "Night club", "311B92"},
            {"park", "Park", "43A047"},
            {"pet_store", "Pet store", "FFB300"},
            {"real_estate", "Real estate", "546E7A"},
            {"restaurant", "Restaurant", "E53935"},
            {"shopping", "Shopping", "F4511E"},
            {"spa", "Spa", "00ACC1"},
            {"train_station", "Train station", "1E88E5"},
            {"zoo", "Zoo", "7CB342"},
            {"other", "Other", "9E9E9E"},
    };

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final BackendServer s;

    Views(BackendServer s) {
        this.s = s;
    }

    // ---- dates ----

    static String now() {
        return ISO.format(Instant.now());
    }

    /** Any ISO instant as {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}; null when it does not parse. */
    static String isoDate(String value) {
        if (value == null) return null;
        try {
            return ISO.format(Instant.parse(value.trim()).truncatedTo(ChronoUnit.MILLIS));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- small JSON helpers ----

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** Copies a string field only when it is a non-empty string (the app reads "" as absent, null crashes). */
    static void copyText(JsonObject from, JsonObject to, String key) {
        String value = str(from, key);
        if (value != null && !value.isEmpty()) to.addProperty(key, value);
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(v);
        return array;
    }

    static String initials(String name) {
        if (name == null) return "";
        StringBuilder out = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && out.length() < 2) out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
        }
        return out.toString();
    }

    /** A colour (hex, no '#') picked from the category palette by a stable hash of the text. */
    static String colorFor(String text) {
        int i = Math.floorMod(text == null ? 0 : text.hashCode(), CATEGORIES.length);
        return CATEGORIES[i][2];
    }

    // ---- categories ----

    static JsonArray categories() {
        JsonArray out = new JsonArray();
        for (int i = 0; i < CATEGORIES.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", i);
            c.addProperty("key", CATEGORIES[i][0]);
            c.addProperty("name", CATEGORIES[i][1]);
            c.addProperty("background_color", CATEGORIES[i][2]);
            out.add(c);
        }
        return out;
    }

    static String categoryColor(String key) {
        for (String[] c : CATEGORIES) if (c[0].equalsIgnoreCase(key)) return c[2];
        return CATEGORIES[CATEGORIES.length - 1][2];
    }

    // ---- images ----

    /**
     * Stores a {@code data:image/...;base64,...} upload and returns its image id, or null when the
     * value is not such a data URI.
     */
    String storeImage(String dataUri) {
        if (dataUri == null || !dataUri.startsWith("data:") || !dataUri.contains(",")) return null;
        String header = dataUri.substring(5, dataUri.indexOf(','));
        String payload = dataUri.substring(dataUri.indexOf(',') + 1);
        byte[] bytes;
        try {
            bytes = header.endsWith(";base64")
                    ? Base64.getMimeDecoder().decode(payload)
                    : payload.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BackendServer.ApiError(400, "image data is not valid base64");
        }
        String mime = header.contains(";") ? header.substring(0, header.indexOf(';')) : header;
        String id = s.newId("img");
        JsonObject info = new JsonObject();
        info.addProperty("mime", mime.isEmpty() ? "image/jpeg" : mime);
        JsonObject metadata = measure(bytes);
        if (metadata != null) info.add("metadata", metadata);
        s.images.put(id, bytes);
        s.imageInfo.put(id, info);
        return id;
    }

    /** Dominant (average) colour, a readable contrast colour and the width/height ratio; null if not decodable. */
    private static JsonObject measure(byte[] bytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null || img.getWidth() == 0 || img.getHeight() == 0) return null;
            long r = 0, g = 0, b = 0, n = 0;
            int stepX = Math.max(1, img.getWidth() / 32), stepY = Math.max(1, img.getHeight() / 32);
            for (int y = 0; y < img.getHeight(); y += stepY) {
                for (int x = 0; x < img.getWidth(); x += stepX) {
                    int rgb = img.getRGB(x, y);
                    r += (rgb >> 16) & 0xFF;
                    g += (rgb >> 8) & 0xFF;
                    b += rgb & 0xFF;
                    n++;
                }
            }
            int ar = (int) (r / n), ag = (int) (g / n), ab = (int) (b / n);
            double luminance = 0.299 * ar + 0.587 * ag + 0.114 * ab;
            JsonObject m = new JsonObject();
            m.addProperty("dominant", String.format("#%02X%02X%02X", ar, ag, ab));
            m.addProperty("contrast", luminance > 150 ? "#000000" : "#FFFFFF");
            m.addProperty("ratio", Math.max(1, Math.round((float) img.getWidth() / img.getHeight())));
            return m;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    String imageUrl(String imageId, String size) {
        JsonObject info = s.imageInfo.get(imageId);
        String mime = info != null ? str(info, "mime") : null;
        String ext = mime != null && mime.contains("/") ? mime.substring(mime.indexOf('/') + 1) : "jpg";
        if (ext.equals("jpeg")) ext = "jpg";
        return s.baseUrl() + "images/" + imageId + "/" + size + "." + ext;
    }

    /** Image object: all five urls, metadata (colours with '#') when the image decoded. */
    JsonObject image(String imageId, String name) {
        JsonObject urls = new JsonObject();
        for (String size : SIZES) urls.addProperty(size, imageUrl(imageId, size));
        JsonObject o = new JsonObject();
        o.add("urls", urls);
        JsonObject info = s.imageInfo.get(imageId);
        if (info != null && info.has("metadata")) {
            JsonObject m = info.getAsJsonObject("metadata").deepCopy();
            m.addProperty("name", initials(name));
            o.add("metadata", m);
        }
        return o;
    }

    /** Adds {@code objectKey} (image object) and {@code urlKey} (medium url) when the entity has a stored image. */
    void addImage(JsonObject stored, String imageField, JsonObject out, String objectKey, String urlKey, String name) {
        String imageId = str(stored, imageField);
        if (imageId != null && s.images.containsKey(imageId)) {
            out.add(objectKey, image(imageId, name));
            out.addProperty(urlKey, imageUrl(imageId, "medium"));
        } else {
            copyText(stored, out, urlKey);
        }
    }

    // ---- users ----

    String username(String userId) {
        JsonObject u = s.users.get(userId);
        return u == null ? null : str(u, "username");
    }

    /** User list form: id, username, avatarUrl, avatar. */
    JsonObject userItem(String userId) {
        JsonObject u = s.users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        if (u == null) return o;
        copyText(u, o, "username");
        addImage(u, "avatarImage", o, "avatar", "avatarUrl", str(u, "username"));
        return o;
    }

    /** Profile / Me form. */
    JsonObject me(String userId) {
        JsonObject u = s.users.get(userId);
        JsonObject o = userItem(userId);
        copyText(u, o, "phone");
        copyText(u, o, "email");
        o.addProperty("onboarded", str(u, "username") != null);
        o.add("limits", u.has("limits") ? u.get("limits").deepCopy() : new JsonObject());
        return o;
    }

    // ---- places ----

    int count(Map<String, JsonObject> map, String field, String value, String typeField, String type) {
        int n = 0;
        for (JsonObject o : map.values()) {
            if (value.equals(str(o, field)) && (typeField == null || type.equals(str(o, typeField)))) n++;
        }
        return n;
    }

    List<String> types(JsonObject place) {
        List<String> out = new ArrayList<>();
        if (place != null && place.has("types") && place.get("types").isJsonArray()) {
            for (JsonElement e : place.getAsJsonArray("types")) if (e.isJsonPrimitive()) out.add(e.getAsString());
        }
        return out;
    }

    /** Place as seen by {@code viewer}. */
    JsonObject place(JsonObject p, String viewer) {
        String id = str(p, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        copyText(p, o, "name");
        copyText(p, o, "owner");
        o.add("types", strings(types(p)));
        if (p.has("location") && p.get("location").isJsonObject()) o.add("location", p.get("location").deepCopy());
        for (String key : new String[]{"address", "phone", "email", "website", "about"}) copyText(p, o, key);
        o.addProperty("isPrivate", bool(p, "isPrivate"));
        o.addProperty("isBusiness", bool(p, "isBusiness"));
        if (p.has("wifi") && p.get("wifi").isJsonObject()) o.add("wifi", p.get("wifi").deepCopy());
        if (p.has("externalLinks") && p.get("externalLinks").isJsonObject()) {
            JsonObject links = new JsonObject();
            copyText(p.getAsJsonObject("externalLinks"), links, "delivery");
            copyText(p.getAsJsonObject("externalLinks"), links, "menu");
            if (links.size() > 0) o.add("externalLinks", links);
        }
        addImage(p, "coverImage", o, "cover", "picture", str(p, "name"));
        Set<String> follows = s.followers.get(id);
        o.addProperty("isFollowing", viewer != null && follows != null && follows.contains(viewer));
        int pending = 0;
        for (JsonObject r : s.requests.values()) {
            if (id.equals(str(r, "place")) && "pending".equals(str(r, "status"))) pending++;
        }
        o.addProperty("requestsCount", pending);
        o.addProperty("postsCount", count(s.posts, "target", id, "type", "place"));
        o.addProperty("eventsCount", count(s.events, "place", id, null, null));
        copyText(p, o, "createdAt");
        copyText(p, o, "updatedAt");
        return o;
    }

    /** Posts of a place or event, newest first. */
    List<JsonObject> postsOf(String type, String target) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : s.posts.values()) {
            if (type.equals(str(p, "type")) && target.equals(str(p, "target"))) out.add(p);
        }
        Collections.reverse(out);
        return out;
    }

    /** Post. */
    JsonObject post(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        copyText(p, o, "text");
        addImage(p, "coverImage", o, "cover", "media", str(p, "text"));
        o.addProperty("createdAt", str(p, "createdAt") != null ? str(p, "createdAt") : now());
        String poster = str(p, "poster");
        if (poster != null) o.add("poster", userItem(poster));
        return o;
    }

    // ---- events ----

    String guestStatus(String eventId, String userId) {
        Map<String, String> g = s.guests.get(eventId);
        return g == null ? null : g.get(userId);
    }

    /** Bare event with its place, as seen by {@code viewer}. */
    JsonObject event(JsonObject e, String viewer) {
        String id = str(e, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        copyText(e, o, "creator");
        copyText(e, o, "name");
        copyText(e, o, "about");
        copyText(e, o, "startDate");
        copyText(e, o, "endDate");
        o.addProperty("isPrivate", bool(e, "isPrivate"));
        String status = guestStatus(id, viewer);
        o.addProperty("isGoing", "going".equals(status));
        if (status != null) o.addProperty("status", status);
        Map<String, String> g = s.guests.get(id);
        o.addProperty("guestsCount", g == null ? 0 : g.size());
        addImage(e, "coverImage", o, "cover", "picture", str(e, "name"));
        copyText(e, o, "createdAt");
        copyText(e, o, "updatedAt");
        JsonObject place = s.places.get(str(e, "place"));
        if (place != null) o.add("place", place(place, viewer));
        return o;
    }

    /** Event wrapper: {event, status?}. */
    JsonObject eventWrapper(JsonObject e, String viewer) {
        JsonObject o = new JsonObject();
        o.add("event", event(e, viewer));
        String status = guestStatus(str(e, "id"), viewer);
        if (status != null) o.addProperty("status", status);
        return o;
    }

    // ---- campaigns ----

    /** Campaign, with its place. */
    JsonObject campaign(JsonObject c, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(c, "id"));
        o.addProperty("title", str(c, "title") != null ? str(c, "title") : "");
        copyText(c, o, "body");
        addImage(c, "coverImage", o, "cover", "picture", str(c, "title"));
        o.addProperty("createdAt", str(c, "createdAt") != null ? str(c, "createdAt") : now());
        copyText(c, o, "updatedAt");
        JsonObject place = s.places.get(str(c, "place"));
        if (place != null) {
            o.add("place", place(place, viewer));
        }
        return o;
    }

    // ---- notifications ----

    /** Inbox notification. */
    JsonObject notification(JsonObject n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(n, "id"));
        o.addProperty("createdAt", str(n, "createdAt") != null ? str(n, "createdAt") : now());
        copyText(n, o, "body");
        if (n.has("args") && n.get("args").isJsonArray()) o.add("args", n.get("args").deepCopy());
        o.addProperty("clicked", bool(n, "clicked"));
        JsonObject picture = n.has("picture") && n.get("picture").isJsonObject()
                ? n.getAsJsonObject("picture").deepCopy() : new JsonObject();
        if (!picture.has("backgroundColor")) picture.addProperty("backgroundColor", colorFor(str(n, "id")));
        if (!picture.has("foregroundColor")) picture.addProperty("foregroundColor", "FFFFFF");
        if (!picture.has("placeholderName")) picture.addProperty("placeholderName", "");
        o.add("picture", picture);
        addImage(n, "coverImage", o, "cover", "url", str(picture, "placeholderName"));
        for (String key : new String[]{"place", "event", "friend", "type"}) copyText(n, o, key);
        return o;
    }

    /** The picture block of a notification about a place: category colour, initials, cover. */
    JsonObject placePicture(JsonObject place) {
        JsonObject picture = new JsonObject();
        List<String> t = types(place);
        picture.addProperty("backgroundColor", categoryColor(t.isEmpty() ? "" : t.get(0)));
        picture.addProperty("foregroundColor", "FFFFFF");
        picture.addProperty("placeholderName", initials(str(place, "name")));
        String imageId = str(place, "coverImage");
        if (imageId != null && s.images.containsKey(imageId)) picture.addProperty("url", imageUrl(imageId, "medium"));
        return picture;
    }

    /** The picture block of a notification about a user. */
    JsonObject userPicture(String userId) {
        JsonObject u = s.users.get(userId);
        JsonObject picture = new JsonObject();
        picture.addProperty("backgroundColor", colorFor(userId));
        picture.addProperty("foregroundColor", "FFFFFF");
        picture.addProperty("placeholderName", initials(str(u, "username")));
        String imageId = str(u, "avatarImage");
        if (imageId != null && s.images.containsKey(imageId)) picture.addProperty("url", imageUrl(imageId, "medium"));
        return picture;
    }

    /** Notification a place sent to its followers. */
    JsonObject placeNotification(JsonObject n, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(n, "id"));
        o.addProperty("createdAt", str(n, "createdAt") != null ? str(n, "createdAt") : now());
        copyText(n, o, "title");
        copyText(n, o, "body");
        JsonObject place = s.places.get(str(n, "place"));
        JsonObject from = new JsonObject();
        if (place != null) {
            addImage(place, "coverImage", from, "cover", "avatarUrl", str(place, "name"));
            o.add("place", place(place, viewer));
        }
        o.add("from", from);
        return o;
    }
}
