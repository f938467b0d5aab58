// Stand-in for the app's JSON web service (https://api.example/RestServiceImpl.svc): its data and
// its methods, in memory.
package com.zalvirex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Users, groups, photos with their comments and likes, reports and invites, loaded from a seed
 * file and changed by the calls. {@link #call} runs one web-service method on the request's JSON
 * and answers the inner response object {success, message, result}. Not thread-safe: the server
 * calls it from its one dispatcher thread.
 */
class StandInService {

    /** Groups within this distance of the asked point are nearby. */
    private static final double NEARBY_KM = 5;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    /** A registered user; password or facebookId is empty. */
    private static class User {
        int id;
        String email, password, facebookId, nickName;
    }

    /** A group: open from start for hours, private ones asking a question. */
    private static class Group {
        int id, hours, creator;
        String name, question, answer;
        double lat, lng;
        long start;
        boolean isPrivate;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<Row> media = new ArrayList<>();

        boolean isActive(long now) {
            return start <= now && now < start + hours * HOUR;
        }
    }

    /**
     * A photo (text is its image file), a comment (text is the comment) or a like. Lists of rows
     * are kept newest first, which is their row keys' order.
     */
    private static class Row {
        String rowKey, text;
        int userId;
        long created;
        final List<Row> comments = new ArrayList<>();
        final List<Row> likes = new ArrayList<>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, Integer> invites = new HashMap<>();
    /** Reports of other users' photos and comments: the request plus its kind. */
    private final List<JsonObject> reports = new ArrayList<>();
    private final String warnBelow, blockBelow;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private int nextUserId = 1, nextGroupId = 1, rowCount;

    /**
     * Loads the seed: users, groups (start given as startHoursAgo, photos and comments as
     * minutesAgo, likes as user ids oldest first) and invites (hash to group id).
     */
    StandInService(File seed, String warnBelow, String blockBelow) throws IOException {
        this.warnBelow = warnBelow;
        this.blockBelow = blockBelow;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = JsonParser.parseString(Files.readString(seed.toPath())).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement element : json.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            addUser(u.get("id").getAsInt(), str(u, "email"), str(u, "password"), str(u, "facebookId"), str(u, "nickName"));
        }
        for (JsonElement element : json.getAsJsonArray("groups")) {
            JsonObject j = element.getAsJsonObject();
            Group g = new Group();
            g.id = j.get("id").getAsInt();
            g.name = str(j, "name");
            g.lat = j.get("lat").getAsDouble();
            g.lng = j.get("lng").getAsDouble();
            g.start = now - (long) (j.get("startHoursAgo").getAsDouble() * HOUR);
            g.hours = j.get("hours").getAsInt();
            g.creator = j.get("creator").getAsInt();
            g.isPrivate = j.get("private").getAsBoolean();
            g.question = str(j, "question");
            g.answer = str(j, "answer");
            j.getAsJsonArray("members").forEach(m -> g.members.add(m.getAsInt()));
            for (JsonElement mediaElement : j.getAsJsonArray("media")) {
                JsonObject m = mediaElement.getAsJsonObject();
                Row photo = add(g.media, m.get("user").getAsInt(), minutesAgo(now, m), str(m, "image"));
                m.getAsJsonArray("likes").forEach(l -> add(photo.likes, l.getAsInt(), photo.created, null));
                for (JsonElement c : m.getAsJsonArray("comments")) {
                    add(photo.comments, c.getAsJsonObject().get("user").getAsInt(), minutesAgo(now, c.getAsJsonObject()),
                            str(c.getAsJsonObject(), "text"));
                }
            }
            groups.put(g.id, g);
            nextGroupId = Math.max(nextGroupId, g.id + 1);
        }
        json.getAsJsonObject("invites").entrySet().forEach(e -> invites.put(e.getKey(), e.getValue().getAsInt()));
    }

    /**
     * Runs the method on the request. baseUrl (http://host:port) builds the image URLs. Null for an
     * unknown method.
     */
    JsonObject call(String method, JsonObject r, String baseUrl) {
        long now = System.currentTimeMillis();
        switch (method) {
            case "CheckVersion": {
                String version = str(r, "version");
                JsonObject result = new JsonObject();
                result.addProperty("PermissionId", compareVersions(version, blockBelow) < 0 ? 2
                        : compareVersions(version, warnBelow) < 0 ? 1 : 0);
                return answer(true, "", result);
            }
            case "UserLogin":
                return login(r);
            case "UserRegistration":
                return register(r);
            case "GetUserNickName": {
                User u = user(r, "userId");
                return u == null ? answer(false, "No such user", null) : answer(true, "", new JsonPrimitive(u.nickName));
            }
            case "GroupList":
            case "GroupsUnjoined":
            case "MyGroupList":
                return groupList(method, r, baseUrl, now);
            case "CreateGroup":
                return createGroup(r, now);
            case "JoinGroup":
                return joinGroup(r, now);
            case "GetMedia": {
                Group g = groups.get(id(str(r, "groupId")));
                if (g == null) {
                    return answer(false, "No such group", null);
                }
                int viewer = id(str(r, "userId"));
                JsonArray result = new JsonArray();
                for (Row photo : page(g.media, str(r, "lastRowKey"), r.get("count").getAsInt())) {
                    result.add(photoJson(g, photo, viewer, baseUrl));
                }
                return answer(true, "", result);
            }
            case "GetComments":
            case "GetLikes": {
                Row photo = photo(r, "blobId");
                if (photo == null) {
                    return answer(false, "No such photo", null);
                }
                boolean comments = method.equals("GetComments");
                JsonArray result = new JsonArray();
                for (Row row : page(comments ? photo.comments : photo.likes, str(r, "lastRowKey"),
                        r.get("numOfRecords").getAsInt())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("RowKey", row.rowKey);
                    o.addProperty("userId", String.valueOf(row.userId));
                    o.addProperty("userName", nickName(row.userId));
                    if (comments) {
                        o.addProperty("comment", row.text);
                        o.addProperty("DateCreated", date(row.created));
                    }
                    result.add(o);
                }
                return answer(true, "", result);
            }
            case "SendComment": {
                Row photo = photo(r, "rowKey");
                User u = user(r, "userId");
                if (photo == null || u == null) {
                    return answer(false, "Cannot comment on this photo", null);
                }
                add(photo.comments, u.id, now, str(r, "comment"));
                return answer(true, "Comment added", null);
            }
            case "SendLike": {
                Row photo = photo(r, "rowKey");
                User u = user(r, "userId");
                if (photo == null || u == null) {
                    return answer(false, "Cannot like this photo", null);
                }
                boolean like = r.get("like").getAsBoolean();
                photo.likes.removeIf(l -> l.userId == u.id);
                if (like) {
                    add(photo.likes, u.id, now, null);
                }
                return answer(true, like ? "Liked" : "Like removed", null);
            }
            case "DeleteMedia":
            case "DeleteComment":
                return delete(method.equals("DeleteMedia"), r);
            case "GetInvite": {
                Group g = groups.get(invites.get(str(r, "hash")));
                if (g == null) {
                    return answer(false, "This invite is not valid", null);
                }
                JsonObject o = new JsonObject();
                o.addProperty("GroupId", g.id);
                o.addProperty("Private", g.isPrivate);
                JsonArray result = new JsonArray();
                result.add(o);
                return answer(true, "", result);
            }
            default:
                return null;
        }
    }

    /** By e-mail and password, or by Facebook id when one is given. */
    private JsonObject login(JsonObject r) {
        String email = str(r, "email"), facebookId = str(r, "facebookId"), password = str(r, "password");
        for (User u : users.values()) {
            if (facebookId.isEmpty() ? u.email.equalsIgnoreCase(email) : facebookId.equals(u.facebookId)) {
                if (facebookId.isEmpty() && (u.password.isEmpty() || !u.password.equals(password))) {
                    return answer(false, "Wrong password", null);
                }
                return answer(true, "Logged in", userIds(u));
            }
        }
        return answer(false, facebookId.isEmpty() ? "No account with this e-mail"
                : "No account for this Facebook user", null);
    }

    private JsonObject register(JsonObject r) {
        String email = str(r, "email");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return answer(false, "This e-mail is already registered", null);
            }
        }
        User u = addUser(nextUserId, email, str(r, "password"), str(r, "facebookId"), str(r, "nickName"));
        return answer(true, "Welcome " + u.nickName + ", you are registered", userIds(u));
    }

    /**
     * GroupList: active groups near the point; GroupsUnjoined: those less the user's; MyGroupList:
     * the user's active groups.
     */
    private JsonObject groupList(String method, JsonObject r, String baseUrl, long now) {
        int userId = id(str(r, "user_id"));
        double lat = r.get("Lattitude").getAsDouble(), lng = r.get("Longitude").getAsDouble();
        JsonArray result = new JsonArray();
        for (Group g : groups.values()) {
            boolean mine = g.members.contains(userId);
            boolean listed = method.equals("MyGroupList") ? mine
                    : distanceKm(lat, lng, g.lat, g.lng) <= NEARBY_KM && !(mine && method.equals("GroupsUnjoined"));
            if (listed && g.isActive(now)) {
                JsonObject o = new JsonObject();
                o.addProperty("GroupId", g.id);
                o.addProperty("GroupName", g.name);
                o.addProperty("Image", g.media.isEmpty() ? "" : imageUrl(baseUrl, g.media.get(0)));
                o.addProperty("Latitude", g.lat);
                o.addProperty("Longitude", g.lng);
                o.addProperty("StartTime", "/Date(" + g.start + ")/");
                o.addProperty("Hours", g.hours);
                o.addProperty("UserId", String.valueOf(g.creator));
                o.addProperty("Private", g.isPrivate);
                o.addProperty("Question", g.question);
                // The answer stays on the server, which checks it on JoinGroup.
                o.addProperty("Answer", "");
                o.addProperty("Messages", String.valueOf(g.media.size()));
                o.addProperty("Users", String.valueOf(g.members.size()));
                result.add(o);
            }
        }
        return answer(true, "", result);
    }

    private JsonObject createGroup(JsonObject r, long now) {
        User u = user(r, "userId");
        if (u == null) {
            return answer(false, "Please log in to create a group", null);
        }
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = str(r, "groupName");
        g.question = str(r, "question");
        g.answer = str(r, "answer");
        g.lat = r.get("latitude").getAsDouble();
        g.lng = r.get("longitude").getAsDouble();
        g.start = now;
        g.hours = Integer.parseInt(str(r, "hours"));
        g.isPrivate = str(r, "isPrivate").equals("1");
        g.creator = u.id;
        g.members.add(u.id);
        groups.put(g.id, g);
        JsonObject o = new JsonObject();
        o.addProperty("GroupId", g.id);
        JsonArray result = new JsonArray();
        result.add(o);
        return answer(true, "Group " + g.name + " created", result);
    }

    private JsonObject joinGroup(JsonObject r, long now) {
        Group g = groups.get(id(str(r, "groupId")));
        User u = user(r, "userId");
        if (g == null || !g.isActive(now)) {
            return answer(false, "This group is closed", null);
        }
        if (u == null) {
            return answer(false, "Please log in to join a group", null);
        }
        if (g.isPrivate && !g.answer.trim().equalsIgnoreCase(str(r, "answer").trim())) {
            return answer(false, "Wrong answer, you can't join " + g.name, null);
        }
        g.members.add(u.id);
        return answer(true, "You joined " + g.name, null);
    }

    /** Deletes the requester's own photo or comment; reports anyone else's. */
    private JsonObject delete(boolean isPhoto, JsonObject r) {
        Group g = groups.get(id(str(r, "groupId")));
        List<List<Row>> lists = new ArrayList<>();
        if (g != null && isPhoto) {
            lists.add(g.media);
        } else if (g != null) {
            g.media.forEach(photo -> lists.add(photo.comments));
        }
        for (List<Row> list : lists) {
            Row row = find(list, str(r, "rowKey"));
            if (row != null) {
                if (row.userId == id(str(r, "userId"))) {
                    list.remove(row);
                    return answer(true, isPhoto ? "Photo deleted" : "Comment deleted", null);
                }
                r.addProperty("kind", isPhoto ? "photo" : "comment");
                reports.add(r);
                return answer(true, "Thank you, your report has been sent", null);
            }
        }
        return answer(false, isPhoto ? "No such photo" : "No such comment", null);
    }

    /** A photo as MediaModel reads it, with the viewer's like flag. */
    private JsonObject photoJson(Group g, Row photo, int viewer, String baseUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("PartitionKey", String.valueOf(g.id));
        o.addProperty("RowKey", photo.rowKey);
        o.addProperty("groupId", String.valueOf(g.id));
        o.addProperty("userId", String.valueOf(photo.userId));
        o.addProperty("username", nickName(photo.userId));
        o.addProperty("BlobName", photo.text);
        o.addProperty("URL", imageUrl(baseUrl, photo));
        o.addProperty("DateCreated", date(photo.created));
        o.addProperty("userLike", photo.likes.stream().anyMatch(l -> l.userId == viewer));
        // Likes are newest first: the first two likers are at the end.
        int likes = photo.likes.size();
        if (likes > 0) {
            o.addProperty("likeUser1", nickName(photo.likes.get(likes - 1).userId));
        }
        if (likes > 1) {
            o.addProperty("likeUser2", nickName(photo.likes.get(likes - 2).userId));
        }
        o.addProperty("totalLikes", String.valueOf(likes));
        o.addProperty("totalComments", String.valueOf(photo.comments.size()));
        Row last = photo.comments.isEmpty() ? null : photo.comments.get(0);
        o.addProperty("lastComment", last == null ? "" : last.text);
        o.addProperty("userNameComment", last == null ? "" : nickName(last.userId));
        o.addProperty("totalMedia", g.media.size());
        return o;
    }

    private User addUser(int id, String email, String password, String facebookId, String nickName) {
        User u = new User();
        u.id = id;
        u.email = email;
        u.password = password;
        u.facebookId = facebookId;
        u.nickName = nickName;
        users.put(id, u);
        nextUserId = Math.max(nextUserId, id + 1);
        return u;
    }

    /**
     * Adds a row with a new row key: the reversed creation time (then the reversed count for rows
     * made in the same millisecond), so keys sort newest first.
     */
    private Row add(List<Row> list, int userId, long created, String text) {
        Row row = new Row();
        row.rowKey = String.format("%019d%06d", Long.MAX_VALUE - created, 999_999 - ++rowCount);
        row.userId = userId;
        row.created = created;
        row.text = text;
        list.add(row);
        list.sort(Comparator.comparing(x -> x.rowKey));
        return row;
    }

    /** Up to count rows after the row key after (empty: from the newest). */
    private static List<Row> page(List<Row> list, String after, int count) {
        List<Row> page = new ArrayList<>();
        for (Row row : list) {
            if (page.size() < count && (after.isEmpty() || row.rowKey.compareTo(after) > 0)) {
                page.add(row);
            }
        }
        return page;
    }

    private static Row find(List<Row> list, String rowKey) {
        return list.stream().filter(row -> row.rowKey.equals(rowKey)).findFirst().orElse(null);
    }

    /** The photo of the request's group whose row key is under the given key. */
    private Row photo(JsonObject r, String key) {
        Group g = groups.get(id(str(r, "groupId")));
        return g == null ? null : find(g.media, str(r, key));
    }

    private User user(JsonObject r, String key) {
        return users.get(id(str(r, key)));
    }

    private String nickName(int userId) {
        User u = users.get(userId);
        return u == null ? "" : u.nickName;
    }

    private JsonArray userIds(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", u.id);
        JsonArray result = new JsonArray();
        result.add(o);
        return result;
    }

    private String date(long millis) {
        return dateFormat.format(new Date(millis));
    }

    private static String imageUrl(String baseUrl, Row photo) {
        return baseUrl + "/images/" + photo.text;
    }

    private static long minutesAgo(long now, JsonObject o) {
        return now - (long) (o.get("minutesAgo").getAsDouble() * MINUTE);
    }

    private static JsonObject answer(boolean success, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        if (result != null) {
            o.add("result", result);
        }
        return o;
    }

    /** The value as text; "" when missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The id in the text, or -1 when it is no number (e.g. no user logged in). */
    private static int id(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Compares dotted numeric versions part by part ("1.10" > "1.9"; a missing part is 0). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Great-circle distance by the haversine formula. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
