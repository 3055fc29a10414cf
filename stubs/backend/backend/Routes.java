// Stand-in for the app's REST backend, which can't be had here: the routes of the backend
// stand-in and the rules behind them. Every reply is computed from the Store's state.
package backend;

import backend.Store.*;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.map;

final class Routes {
    /** A refused request: the status and the text/plain message sent back. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One request: path parameters, query, body and the caller (null without a valid token). */
    static final class Req {
        final List<String> params = new ArrayList<>();
        final Map<String, String> query;
        final byte[] body;
        final String contentType;
        final User me;
        private JsonObject json;

        Req(Map<String, String> query, byte[] body, String contentType, User me) {
            this.query = query; this.body = body; this.contentType = contentType; this.me = me;
        }
        String param(int i) { return params.get(i); }
        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8);
                json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            return json;
        }
        String strOrNull(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
        String str(String key) { return Objects.requireNonNullElse(strOrNull(key), ""); }
    }

    interface Handler { Object handle(Req r); }
    private record Route(String method, Pattern path, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final Store db;
    private final Supplier<String> baseUrl;
    private final SecureRandom random = new SecureRandom();

    Object dispatch(String method, String path, Req r) {
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                for (int i = 1; i <= m.groupCount(); i++) r.params.add(m.group(i));
                return route.handler.handle(r);
            }
        }
        throw new Fail(404, "Route introuvable");
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), h));
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("success", true);
        m.putAll(map(kv));
        return m;
    }

    private static User auth(Req r) {
        if (r.me == null) throw new Fail(401, "Non authentifié");
        return r.me;
    }

    private User user(String id) {
        User u = db.users.get(id);
        if (u == null) throw new Fail(404, "Utilisateur introuvable");
        return u;
    }

    private static <T extends Entity> T find(List<T> list, String id, String missing) {
        return list.stream().filter(x -> x.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, missing));
    }

    private Post post(String id) { return find(db.posts, id, "Post introuvable"); }

    /** The group of the path, for one of its members (or only its admins). */
    private Group group(Req r, boolean adminsOnly) {
        User me = auth(r);
        Group g = find(db.groups, r.param(0), "Groupe introuvable");
        if (!g.members.contains(me.id)) throw new Fail(403, "Vous n'êtes pas membre de ce groupe");
        if (adminsOnly && !g.admins.contains(me.id)) throw new Fail(403, "Action réservée aux admins du groupe");
        return g;
    }

    private String member(Req r, Group g) {
        String id = r.str("memberId");
        if (!g.members.contains(id)) throw new Fail(404, "Membre introuvable");
        return id;
    }

    /** Admin-panel caller and target: only founders and admins act; founders can't be targeted where protected. */
    private User target(Req r, boolean founderProtected) {
        if (!Store.staff(auth(r))) throw new Fail(403, "Accès réservé aux administrateurs");
        User t = user(r.param(0));
        if (founderProtected && t.founder) throw new Fail(403, "Action impossible sur un fondateur");
        return t;
    }

    private Message newMessage(String convId, User sender, String content, String imageUrl) {
        Message m = new Message();
        m.id = db.newId("m");
        m.convId = convId;
        m.senderId = sender.id;
        m.content = content;
        m.imageUrl = imageUrl;
        m.createdAt = Store.now();
        db.messages.add(m);
        return m;
    }

    private <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    Routes(Store db, Supplier<String> baseUrl) {
        this.db = db;
        this.baseUrl = baseUrl;

        // ---- Accounts ----
        on("POST", "auth/login", r -> {
            User u = db.byLogin(r.str("identifier"));
            if (u == null || !u.passwordHash.equals(Store.sha256(r.str("password")))) throw new Fail(401, "Identifiants incorrects");
            if (u.banned) throw new Fail(403, "Ce compte a été banni");
            if (db.suspended(u)) throw new Fail(403, "Compte suspendu jusqu'au " + u.suspendedUntil);
            return ok("message", "Connexion réussie", "token", db.issueToken(u), "user", db.user(u, u, true));
        });
        on("POST", "auth/forgot-password", r -> {
            User u = db.users.values().stream().filter(x -> x.email.equalsIgnoreCase(r.str("email"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "Aucun compte avec cet email"));
            db.resetCodes.put(u.email.toLowerCase(Locale.ROOT), String.format("%06d", random.nextInt(1_000_000)));
            return ok("message", "Code envoyé à " + u.email);
        });
        on("POST", "auth/reset-password", r -> {
            String email = r.str("email").toLowerCase(Locale.ROOT);
            String code = db.resetCodes.get(email);
            if (code == null || !code.equals(r.str("code"))) throw new Fail(400, "Code invalide ou expiré");
            db.resetCodes.remove(email);
            db.byLogin(email).passwordHash = Store.sha256(r.str("newPassword"));
            return ok("message", "Mot de passe modifié");
        });

        // ---- Users (fixed paths before users/{id}) ----
        on("GET", "users/blocked", r -> {
            User me = auth(r);
            return ok("users", db.usersWhere(u -> db.blocks(me.id, u.id), me));
        });
        on("GET", "users/search", r -> {
            User me = auth(r);
            String q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            return ok("users", db.usersWhere(u -> !u.id.equals(me.id)
                    && (u.username.toLowerCase(Locale.ROOT).contains(q) || u.displayName.toLowerCase(Locale.ROOT).contains(q)), me));
        });
        on("GET", "users/{id}", r -> {
            User u = user(r.param(0));
            return ok("user", db.user(u, r.me, r.me == u));
        });
        on("PUT", "users/{id}", r -> {
            User me = auth(r);
            if (!me.id.equals(r.param(0))) throw new Fail(403, "Vous ne pouvez modifier que votre profil");
            if (r.strOrNull("displayName") != null) me.displayName = r.str("displayName");
            if (r.strOrNull("bio") != null) me.bio = r.str("bio");
            if (r.strOrNull("avatarUrl") != null) me.avatarUrl = r.str("avatarUrl");
            return ok("message", "Profil mis à jour", "user", db.user(me, me, true));
        });
        on("POST", "users/{id}/follow", r -> {
            User me = auth(r), u = user(r.param(0));
            boolean following = Store.toggle(db.follows, me.id + ">" + u.id);
            if (following) db.notify(u.id, "follow", me, null, "a commencé à vous suivre");
            return ok("isFollowing", following, "message", following ? "Abonnement réussi" : "Désabonnement réussi");
        });
        on("POST", "users/{id}/block", r -> {
            User me = auth(r), u = user(r.param(0));
            boolean blocked = Store.toggle(db.blocks, me.id + ">" + u.id);
            return ok("isBlocked", blocked, "message", blocked ? "Utilisateur bloqué" : "Utilisateur débloqué");
        });
        on("GET", "users/{id}/followers", r -> {
            User u = user(r.param(0));
            return ok("users", db.usersWhere(x -> db.follows(x.id, u.id), r.me));
        });
        on("GET", "users/{id}/following", r -> {
            User u = user(r.param(0));
            return ok("users", db.usersWhere(x -> db.follows(u.id, x.id), r.me));
        });
        on("GET", "users/{id}/posts", r -> {
            User u = user(r.param(0));
            if (r.me != null && (db.blocks(r.me.id, u.id) || db.blocks(u.id, r.me.id))) return ok("posts", List.of());
            return ok("posts", newestFirst(db.posts).stream().filter(p -> p.authorId.equals(u.id)).map(p -> db.post(p, r.me)).toList());
        });

        // ---- Posts, likes, comments ----
        on("GET", "posts", r -> {
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20")), skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            return ok("posts", newestFirst(db.posts).stream().skip(skip).limit(limit).map(p -> db.post(p, r.me)).toList());
        });
        on("POST", "posts", r -> {
            User me = auth(r);
            Post p = new Post();
            p.id = db.newId("p");
            p.authorId = me.id;
            p.content = r.str("content");
            p.imageUrl = r.str("imageUrl");
            p.createdAt = Store.now();
            db.posts.add(p);
            return ok("message", "Post publié", "post", db.post(p, me));
        });
        on("DELETE", "posts/{id}", r -> {
            User me = auth(r);
            Post p = post(r.param(0));
            if (!p.authorId.equals(me.id) && !Store.staff(me)) throw new Fail(403, "Vous ne pouvez pas supprimer ce post");
            db.posts.remove(p);
            db.comments.removeIf(c -> c.postId.equals(p.id));
            return ok("message", "Post supprimé");
        });
        on("POST", "posts/{id}/like", r -> {
            User me = auth(r);
            Post p = post(r.param(0));
            boolean liked = Store.toggle(p.likedBy, me.id);
            if (liked) db.notify(p.authorId, "like", me, p.id, "a aimé votre publication");
            return ok("isLiked", liked, "likesCount", p.likedBy.size());
        });
        on("GET", "posts/{id}/comments", r -> {
            Post p = post(r.param(0));
            return ok("comments", db.comments.stream().filter(c -> c.postId.equals(p.id)).map(c -> db.comment(c, r.me)).toList());
        });
        on("POST", "posts/{id}/comments", r -> {
            User me = auth(r);
            Post p = post(r.param(0));
            Comment c = new Comment();
            c.id = db.newId("c");
            c.postId = p.id;
            c.authorId = me.id;
            c.content = r.str("content");
            c.createdAt = Store.now();
            db.comments.add(c);
            db.notify(p.authorId, "comment", me, p.id, "a commenté votre publication");
            return ok("message", "Commentaire ajouté", "comment", db.comment(c, me));
        });
        on("POST", "comments/{id}/like", r -> {
            User me = auth(r);
            Comment c = find(db.comments, r.param(0), "Commentaire introuvable");
            boolean liked = Store.toggle(c.likedBy, me.id);
            if (liked) db.notify(c.authorId, "like", me, c.postId, "a aimé votre commentaire");
            return ok("isLiked", liked, "likesCount", c.likedBy.size());
        });

        // ---- Notifications ----
        on("GET", "notifications", r -> {
            User me = auth(r);
            return ok("notifications", newestFirst(db.notifications).stream().filter(n -> n.userId.equals(me.id)).map(db::notification).toList());
        });
        on("PUT", "notifications/read", r -> {
            User me = auth(r);
            db.notifications.stream().filter(n -> n.userId.equals(me.id)).forEach(n -> n.read = true);
            return ok("message", "Notifications marquées comme lues");
        });

        // ---- Conversations and messages ----
        on("GET", "conversations", r -> {
            User me = auth(r);
            return ok("conversations", db.conversations.stream().filter(c -> c.participants.contains(me.id))
                    .sorted(Comparator.comparing((Conversation c) -> c.updatedAt).reversed()).map(c -> db.conversation(c, me)).toList());
        });
        on("GET", "conversations/{id}/messages", r -> {
            User me = auth(r);
            Conversation c = find(db.conversations, r.param(0), "Conversation introuvable");
            if (!c.participants.contains(me.id)) throw new Fail(403, "Accès refusé");
            return ok("messages", db.messagesIn(c.id));
        });
        on("POST", "messages", r -> {
            User me = auth(r), to = user(r.str("recipientId"));
            if (db.blocks(to.id, me.id) || db.blocks(me.id, to.id)) throw new Fail(403, "Message impossible : utilisateur bloqué");
            Conversation c = db.conversations.stream().filter(x -> x.participants.containsAll(List.of(me.id, to.id)) && x.participants.size() == 2)
                    .findFirst().orElseGet(() -> {
                        Conversation n = new Conversation();
                        n.id = db.newId("conv");
                        n.participants = new ArrayList<>(List.of(me.id, to.id));
                        n.createdAt = Store.now();
                        db.conversations.add(n);
                        return n;
                    });
            Message m = newMessage(c.id, me, r.str("content"), r.strOrNull("imageUrl"));
            c.updatedAt = m.createdAt;
            db.notify(to.id, "message", me, null, "vous a envoyé un message");
            return ok("message", db.message(m), "conversation", db.conversation(c, me));
        });
        on("PUT", "messages/{id}/read", r -> {
            User me = auth(r);
            Message m = find(db.messages, r.param(0), "Message introuvable");
            boolean recipient = !m.senderId.equals(me.id) && db.conversations.stream().anyMatch(c -> c.id.equals(m.convId) && c.participants.contains(me.id));
            if (!recipient) throw new Fail(403, "Accès refusé");
            if (m.readAt == null) m.readAt = Store.now();
            return ok("message", "Message lu");
        });

        // ---- Groups: admins add, kick, promote, demote; the creator deletes; any member leaves ----
        on("GET", "groups", r -> {
            User me = auth(r);
            return ok("groups", db.groups.stream().filter(g -> g.members.contains(me.id)).map(g -> db.group(g, me, false)).toList());
        });
        on("POST", "groups", r -> {
            User me = auth(r);
            Group g = new Group();
            g.id = db.newId("g");
            g.name = r.str("name");
            g.createdBy = me.id;
            g.createdAt = Store.now();
            g.members.add(me.id);
            if (r.json().has("members"))
                r.json().getAsJsonArray("members").forEach(e -> { if (db.users.containsKey(e.getAsString()) && !g.members.contains(e.getAsString())) g.members.add(e.getAsString()); });
            g.admins.add(me.id);
            db.groups.add(g);
            return ok("groupId", g.id, "group", db.group(g, me, false));
        });
        on("GET", "groups/{id}", r -> ok("group", db.group(group(r, false), r.me, true)));
        on("DELETE", "groups/{id}", r -> {
            Group g = group(r, false);
            if (!g.createdBy.equals(r.me.id)) throw new Fail(403, "Seul le créateur peut supprimer le groupe");
            db.groups.remove(g);
            db.messages.removeIf(m -> m.convId.equals(g.id));
            return ok("message", "Groupe supprimé");
        });
        on("GET", "groups/{id}/messages", r -> {
            Group g = group(r, false);
            return ok("messages", db.messagesIn(g.id));
        });
        on("POST", "groups/{id}/messages", r -> {
            Group g = group(r, false);
            Message m = newMessage(g.id, r.me, r.str("content"), r.strOrNull("imageUrl"));
            g.lastMessage = m.content;
            g.lastMessageAt = m.createdAt;
            return ok("message", db.message(m));
        });
        on("POST", "groups/{id}/members", r -> {
            Group g = group(r, true);
            User u = user(r.str("memberId"));
            if (g.members.contains(u.id)) throw new Fail(400, "Déjà membre du groupe");
            g.members.add(u.id);
            return ok("message", "Membre ajouté");
        });
        on("POST", "groups/{id}/kick", r -> {
            Group g = group(r, true);
            String id = member(r, g);
            g.members.remove(id);
            g.admins.remove(id);
            return ok("message", "Membre retiré");
        });
        on("POST", "groups/{id}/promote", r -> {
            Group g = group(r, true);
            String id = member(r, g);
            if (!g.admins.contains(id)) g.admins.add(id);
            return ok("message", "Membre promu admin");
        });
        on("POST", "groups/{id}/demote", r -> {
            Group g = group(r, true);
            g.admins.remove(member(r, g));
            return ok("message", "Admin retiré");
        });
        on("POST", "groups/{id}/leave", r -> {
            Group g = group(r, false);
            g.members.remove(r.me.id);
            g.admins.remove(r.me.id);
            return ok("message", "Vous avez quitté le groupe");
        });

        // ---- Images: multipart part "image", served back by URL ----
        on("POST", "upload", r -> {
            auth(r);
            Upload file = BackendServer.multipartPart(r.body, r.contentType, "image");
            if (file == null) throw new Fail(400, "Aucune image reçue");
            String id = db.newId("img");
            db.uploads.put(id, file);
            return ok("url", baseUrl.get() + "uploads/" + id);
        });
        on("GET", "uploads/{id}", r -> Optional.ofNullable(db.uploads.get(r.param(0))).orElseThrow(() -> new Fail(404, "Image introuvable")));

        // ---- Call signals: recorded as the push each would send ----
        on("POST", "calls/request", r -> {
            User me = auth(r), to = user(r.str("recipientId"));
            if (!db.follows(me.id, to.id) || !db.follows(to.id, me.id)) throw new Fail(403, "Vous devez être amis pour appeler");
            db.push(to.id, "call_request", me);
            return ok("message", "Appel envoyé");
        });
        on("POST", "calls/accept", r -> signal(r, "callerId", "call_accepted"));
        on("POST", "calls/reject", r -> signal(r, "callerId", "call_rejected"));
        on("POST", "calls/hangup", r -> signal(r, "recipientId", "call_hangup"));

        // ---- Admin panel ----
        on("GET", "admin/stats", r -> {
            if (!Store.staff(auth(r))) throw new Fail(403, "Accès réservé aux administrateurs");
            Collection<User> all = db.users.values();
            return ok("stats", map("users", all.size(), "posts", db.posts.size(), "comments", db.comments.size(),
                    "bannedUsers", (int) all.stream().filter(u -> u.banned).count(),
                    "suspendedUsers", (int) all.stream().filter(db::suspended).count(),
                    "verifiedUsers", (int) all.stream().filter(u -> u.verified).count()));
        });
        on("GET", "admin/users", r -> {
            User me = auth(r);
            if (!Store.staff(me)) throw new Fail(403, "Accès réservé aux administrateurs");
            return ok("users", db.users.values().stream().map(u -> db.user(u, me, true)).toList());
        });
        on("POST", "admin/users/{id}/ban", r -> { target(r, true).banned = true; return ok("message", "Utilisateur banni"); });
        on("POST", "admin/users/{id}/unban", r -> { target(r, true).banned = false; return ok("message", "Utilisateur débanni"); });
        on("POST", "admin/users/{id}/suspend", r -> {
            User t = target(r, true);
            t.suspendedUntil = Store.inDays(r.json().get("days").getAsInt());
            return ok("message", "Utilisateur suspendu jusqu'au " + t.suspendedUntil);
        });
        on("POST", "admin/users/{id}/unsuspend", r -> { target(r, true).suspendedUntil = null; return ok("message", "Suspension levée"); });
        on("POST", "admin/users/{id}/verify", r -> {
            User t = target(r, false);
            t.verified = !t.verified;
            return ok("isVerified", t.verified, "message", t.verified ? "Utilisateur certifié" : "Certification retirée");
        });
        on("POST", "admin/users/{id}/admin", r -> {
            User t = target(r, true);
            t.admin = !t.admin;
            return ok("message", t.admin ? "Droits admin donnés" : "Droits admin retirés", "user", db.user(t, r.me, true));
        });
        on("POST", "admin/users/{id}/developer", r -> {
            User t = target(r, false);
            t.developer = !t.developer;
            return ok("isDeveloper", t.developer, "message", t.developer ? "Badge développeur donné" : "Badge développeur retiré");
        });
        on("DELETE", "admin/users/{id}", r -> {
            db.deleteUser(target(r, true).id);
            return ok("message", "Utilisateur supprimé");
        });
    }

    /** accept / reject / hang-up: a push of that type to the user named by the body's field. */
    private Object signal(Req r, String field, String type) {
        User me = auth(r), to = user(r.str(field));
        db.push(to.id, type, me);
        return ok("message", "Signal envoyé");
    }
}
