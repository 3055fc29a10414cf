// Stand-in for the app's REST backend, which can't be had here: the backend stand-in's in-memory
// state and the JSON shapes the app's data/model classes read.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

final class Store {
    static final class User {
        String id, username, email, passwordHash, displayName, bio = "", avatarUrl = "", suspendedUntil;
        boolean founder, developer, admin, verified, banned;
    }
    static class Entity { String id; }
    static final class Post extends Entity { String authorId, content, imageUrl, createdAt; final Set<String> likedBy = new LinkedHashSet<>(); }
    static final class Comment extends Entity { String postId, authorId, content, createdAt; final Set<String> likedBy = new LinkedHashSet<>(); }
    static final class Notification extends Entity { String userId, type, fromUserId, postId, message, createdAt; boolean read; }
    static final class Message extends Entity { String convId, senderId, content, imageUrl, createdAt, readAt; }
    static final class Conversation extends Entity { String createdAt, updatedAt; List<String> participants; }
    static final class Group extends Entity {
        String name, createdBy, createdAt, lastMessage, lastMessageAt;
        final List<String> members = new ArrayList<>(), admins = new ArrayList<>();
    }
    record Upload(String type, byte[] bytes) {}

    // The date shape the app parses (ExtraModels.parseDate): UTC, three millisecond digits.
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final Set<String> follows = new HashSet<>(), blocks = new HashSet<>(); // "fromId>toId"
    final Map<String, String> tokens = new HashMap<>(), resetCodes = new HashMap<>(); // token -> user id, email -> code
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private int seq = 1000;

    String newId(String prefix) { return prefix + (++seq); }

    /** Adds the key if absent, else removes it; returns whether it is now in. */
    static <T> boolean toggle(Set<T> set, T key) { return set.remove(key) ? false : set.add(key); }
    static String now() { return ISO.format(Instant.now()); }
    static String inDays(int days) { return ISO.format(Instant.now().plus(Duration.ofDays(days))); }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    boolean follows(String a, String b) { return follows.contains(a + ">" + b); }
    boolean blocks(String a, String b) { return blocks.contains(a + ">" + b); }
    boolean suspended(User u) { return u.suspendedUntil != null && u.suspendedUntil.compareTo(now()) > 0; }
    static boolean staff(User u) { return u.founder || u.admin; }

    User byLogin(String identifier) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(identifier) || u.email.equalsIgnoreCase(identifier))
                .findFirst().orElse(null);
    }

    String issueToken(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return token;
    }

    void loadSeed(JsonObject seed) {
        Gson gson = new Gson();
        seed.getAsJsonArray("users").forEach(e -> { User u = gson.fromJson(e, User.class); users.put(u.id, u); });
        seed.getAsJsonArray("follows").forEach(e -> follows.add(e.getAsJsonArray().get(0).getAsString() + ">" + e.getAsJsonArray().get(1).getAsString()));
        seed.getAsJsonArray("posts").forEach(e -> {
            Post p = gson.fromJson(e, Post.class);
            p.imageUrl = "";
            p.createdAt = now();
            posts.add(p);
        });
    }

    void notify(String toId, String type, User from, String postId, String message) {
        if (toId.equals(from.id)) return;
        Notification n = new Notification();
        n.id = newId("n");
        n.userId = toId;
        n.type = type;
        n.fromUserId = from.id;
        n.postId = postId;
        n.message = message;
        n.createdAt = now();
        notifications.add(n);
    }

    void push(String toId, String type, User from) {
        pushes.computeIfAbsent(toId, k -> new ArrayList<>()).add(Map.of("type", type, "callerId", from.id, "callerName", from.displayName));
    }

    // ---- JSON views (field names = the app's data/model classes) ----

    Map<String, Object> user(User u, User viewer, boolean withEmail) {
        boolean susp = suspended(u);
        Map<String, Object> m = map("id", u.id, "username", u.username, "displayName", u.displayName, "bio", u.bio,
                "avatarUrl", u.avatarUrl, "postsCount", (int) posts.stream().filter(p -> p.authorId.equals(u.id)).count(),
                "followersCount", (int) follows.stream().filter(f -> f.endsWith(">" + u.id)).count(),
                "followingCount", (int) follows.stream().filter(f -> f.startsWith(u.id + ">")).count(),
                "isFounder", u.founder, "isDeveloper", u.developer, "isAdmin", u.admin, "isVerified", u.verified,
                "isBanned", u.banned, "isSuspended", susp, "suspendedUntil", susp ? u.suspendedUntil : null,
                "isFollowedByYou", viewer != null && follows(viewer.id, u.id),
                "isBlockedByYou", viewer != null && blocks(viewer.id, u.id),
                "isBlockingYou", viewer != null && blocks(u.id, viewer.id));
        if (withEmail) m.put("email", u.email);
        return m;
    }

    List<Map<String, Object>> users(Collection<User> list, User viewer) {
        return list.stream().map(u -> user(u, viewer, false)).toList();
    }

    List<Map<String, Object>> usersWhere(Predicate<User> keep, User viewer) { return users(users.values().stream().filter(keep).toList(), viewer); }

    List<Map<String, Object>> messagesIn(String convId) { return messages.stream().filter(m -> m.convId.equals(convId)).map(this::message).toList(); }

    private Map<String, Object> author(String prefix, String id, Map<String, Object> m) {
        User a = users.get(id);
        m.putAll(map(prefix + "Id", a.id, prefix + "Username", a.username, prefix + "DisplayName", a.displayName,
                prefix + "AvatarUrl", a.avatarUrl));
        return m;
    }

    private static Map<String, Object> badges(User a, Map<String, Object> m) {
        m.putAll(map("authorIsVerified", a.verified, "authorIsFounder", a.founder, "authorIsDeveloper", a.developer, "authorIsAdmin", a.admin));
        return m;
    }

    Map<String, Object> post(Post p, User viewer) {
        Map<String, Object> m = author("author", p.authorId, map("id", p.id));
        m.putAll(map("content", p.content, "imageUrl", p.imageUrl, "createdAt", p.createdAt, "likesCount", p.likedBy.size(),
                "commentsCount", (int) comments.stream().filter(c -> c.postId.equals(p.id)).count(),
                "likedBy", new ArrayList<>(p.likedBy), "isLikedByCurrentUser", viewer != null && p.likedBy.contains(viewer.id)));
        return badges(users.get(p.authorId), m);
    }

    Map<String, Object> comment(Comment c, User viewer) {
        Map<String, Object> m = author("author", c.authorId, map("id", c.id, "postId", c.postId));
        m.putAll(map("content", c.content, "createdAt", c.createdAt, "likesCount", c.likedBy.size(), "likedBy", new ArrayList<>(c.likedBy),
                "isLikedByCurrentUser", viewer != null && c.likedBy.contains(viewer.id)));
        return badges(users.get(c.authorId), m);
    }

    Map<String, Object> notification(Notification n) {
        Map<String, Object> m = author("from", n.fromUserId, map("id", n.id, "type", n.type));
        m.put("fromUserId", m.remove("fromId"));
        m.putAll(map("postId", n.postId, "message", n.message, "isRead", n.read, "createdAt", n.createdAt));
        return m;
    }

    Map<String, Object> message(Message msg) {
        Map<String, Object> m = author("sender", msg.senderId, map("id", msg.id, "conversationId", msg.convId));
        m.putAll(map("content", msg.content, "imageUrl", msg.imageUrl, "isRead", msg.readAt != null, "createdAt", msg.createdAt,
                "readAt", msg.readAt));
        return m;
    }

    Map<String, Object> conversation(Conversation c, User viewer) {
        List<Message> list = messages.stream().filter(m -> m.convId.equals(c.id)).toList();
        return map("id", c.id, "participants", c.participants,
                "participantDetails", users(c.participants.stream().filter(id -> !id.equals(viewer.id)).map(users::get).toList(), viewer),
                "lastMessage", list.isEmpty() ? null : message(list.get(list.size() - 1)),
                "unreadCount", (int) list.stream().filter(m -> !m.senderId.equals(viewer.id) && m.readAt == null).count(),
                "createdAt", c.createdAt, "updatedAt", c.updatedAt, "isGroup", false);
    }

    Map<String, Object> group(Group g, User viewer, boolean detail) {
        Map<String, Object> m = map("_id", g.id, "name", g.name, "members", g.members, "admins", g.admins, "createdBy", g.createdBy,
                "createdAt", g.createdAt, "lastMessage", g.lastMessage, "lastMessageAt", g.lastMessageAt);
        if (detail) m.put("membersDetail", users(g.members.stream().map(users::get).toList(), viewer));
        return m;
    }

    /** Removes an account and everything that names it. */
    void deleteUser(String id) {
        users.remove(id);
        posts.removeIf(p -> p.authorId.equals(id));
        comments.removeIf(c -> c.authorId.equals(id) || posts.stream().noneMatch(p -> p.id.equals(c.postId)));
        posts.forEach(p -> p.likedBy.remove(id));
        comments.forEach(c -> c.likedBy.remove(id));
        follows.removeIf(f -> f.startsWith(id + ">") || f.endsWith(">" + id));
        blocks.removeIf(f -> f.startsWith(id + ">") || f.endsWith(">" + id));
        tokens.values().removeIf(id::equals);
        notifications.removeIf(n -> n.userId.equals(id) || n.fromUserId.equals(id));
        conversations.removeIf(c -> c.participants.contains(id));
        messages.removeIf(m -> m.senderId.equals(id) || conversations.stream().noneMatch(c -> c.id.equals(m.convId))
                && groups.stream().noneMatch(g -> g.id.equals(m.convId)));
        groups.forEach(g -> { g.members.remove(id); g.admins.remove(id); });
    }
}
