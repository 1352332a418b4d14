// Stand-in for the product's servers (dispatch and IM gateway; later channel pages and ads), which cannot be had. Not product code.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One small HTTP server on 127.0.0.1 speaking the client's protocol (notes/report-002.md §4,
 * report-003.md §5): dispatch, login, polling, raw stanzas, logout, plus the SMS the WMA stand-in
 * hands over. Accounts and contact lists come from {@code accounts.txt} in the data folder
 * (system property {@code gateway.data}, default {@code stubs/data}); changes stay in memory.
 * Channel list and pages (issue 7) are to be added in {@link #handle}. Ads (issue 8): {@code ads.txt}
 * and its images in {@code ads/}, served to the accounts test code turned them on for; visit
 * reports are recorded.
 */
public final class GatewayServer {
	static final String GATEWAY = "msn.pica";
	/** The subscription SMS the dispatch asks for: number and text (stand-in values). */
	static final String SUBSCRIBE_NUMBER = "10000000", SUBSCRIBE_TEXT = "PICA";
	/** A session not heard from for this long is logged out. */
	static final long IDLE_MS = 10 * 60 * 1000L;

	static final class Account {
		final String email; // lower case
		String password, nickname, token, key;
		boolean subscribed;
		int adInterval; // seconds; 0: the ad service serves this account nothing (issue 8)
		final Set<String> roster = new LinkedHashSet<String>(); // the owner's contact list
		final Set<String> allowed = new HashSet<String>(); // may see the owner online
		final Set<String> blocked = new HashSet<String>();
		final Set<String> asks = new LinkedHashSet<String>(); // unanswered requests to add the owner

		Account(String email) { this.email = email; this.nickname = email.substring(0, Math.max(0, email.indexOf('@'))); }
	}

	static final class Session {
		final String sid;
		final Account account;
		boolean online; // signed in to the IM service (loginmsn)
		boolean present; // sent its first presence
		String show = "", status = "";
		long seen = System.currentTimeMillis();
		final List<String> out = new ArrayList<String>(); // stanzas for the next reply
		final LinkedList<String> last = new LinkedList<String>(); // stanzas that must end a reply, one per reply

		Session(String sid, Account account) { this.sid = sid; this.account = account; }
	}

	private final int requestedPort;
	private final File dataDir;
	private HttpServer http;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final List<String> notices = new ArrayList<String>();
	private String upgradeVersion, upgradeUrl;
	private final List<String[]> sms = new ArrayList<String[]>();
	private final SecureRandom random = new SecureRandom();
	private int nextToken = 1001;
	private final List<String[]> ads = new ArrayList<String[]>(); // ads.txt lines, split
	private final List<String> visits = new ArrayList<String>();
	private final Map<String, Account> pageSessions = new HashMap<String, Account>(); // Pica-Session -> account
	private final List<String> pageRequests = new ArrayList<String>();
	private final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();

	public GatewayServer(int port) { this(port, new File(System.getProperty("gateway.data", "stubs/data"))); }

	public GatewayServer(int port, File dataDir) { this.requestedPort = port; this.dataDir = dataDir; }

	public static void main(String[] args) throws IOException {
		GatewayServer s = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 22246);
		s.start();
		System.out.println("gateway stand-in on 127.0.0.1:" + s.port() + ", data " + s.dataDir);
	}

	public synchronized void start() throws IOException {
		load(new File(dataDir, "accounts.txt"));
		for (String line : Files.readAllLines(new File(dataDir, "ads.txt").toPath(), StandardCharsets.UTF_8))
			if (line.startsWith("ad ")) ads.add(line.split(" ", 9));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/", this::handle);
		http.start();
		System.setProperty("gateway.port", String.valueOf(port())); // where the WMA stand-in in this JVM posts SMS
	}

	public void stop() { if (http != null) http.stop(0); }

	public int port() { return http.getAddress().getPort(); }

	/**
	 * TEST CODE ONLY. Marks an account as subscribed to the paid service, so the dispatch lets it
	 * log in. The billing check stays in force: nothing else (no setting, data file, SMS or start
	 * option) subscribes an account, and the program and the start command never call this.
	 */
	public synchronized void markSubscribed(String email) { account(email, true).subscribed = true; }

	/**
	 * TEST CODE ONLY. Turns the ads (ads.txt) on for an account, refreshed every seconds (its
	 * dispatch then sends ad_interval), or off with 0. By default the ad service serves nothing.
	 */
	public synchronized void showAds(String email, int seconds) { account(email, true).adInterval = seconds; }

	/** The visit reports (&lt;advisit .../&gt;) received so far, in order. */
	public synchronized List<String> visits() { return new ArrayList<String>(visits); }

	/** The SMS received from the WMA stand-in so far, each {address, text}. */
	public synchronized List<String[]> receivedSms() { return new ArrayList<String[]>(sms); }

	/** The links of the channel pages requested so far, in order. */
	public synchronized List<String> pageRequests() { return new ArrayList<String>(pageRequests); }

	/** The form fields received with page requests so far, each in the order sent. */
	public synchronized List<Map<String, String>> receivedForms() { return new ArrayList<Map<String, String>>(forms); }

	/** Dispatch notices shown before logging in (at most 3, no '&'). */
	public synchronized void setNotices(String... texts) { notices.clear(); for (String t : texts) notices.add(t); }

	/** A dispatch upgrade offer; null for none. */
	public synchronized void setUpgrade(String version, String url) { upgradeVersion = version; upgradeUrl = url; }

	private volatile long dispatchDelay;

	/** TEST CODE: the dispatch answers ms late (a slow network), so the progress screen stays up; 0 for none. */
	public void setDispatchDelay(long ms) { dispatchDelay = ms; }

	/** TEST CODE: ends the account's sessions now, as the idle sweep (IDLE_MS) does; their next request gets the unknown-sid jerror. */
	public synchronized void expireSessions(String email) {
		for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
			Session s = i.next();
			if (s.account.email.equals(email)) {
				i.remove();
				end(s);
			}
		}
	}

	private void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			if (f[0].equals("account") && f.length >= 3) {
				Account a = account(f[1], true);
				a.password = f[2];
				if (f.length > 3) a.nickname = f[3];
			} else if (f[0].equals("contact") && f.length >= 3) {
				account(f[1], true).roster.add(f[2].toLowerCase());
				account(f[1], true).allowed.add(f[2].toLowerCase());
			} else if (f[0].equals("block") && f.length >= 3) {
				account(f[1], true).blocked.add(f[2].toLowerCase());
			} else if (f[0].equals("notice") && f.length >= 2) {
				notices.add(line.trim().substring(7).trim());
			} else if (f[0].equals("upgrade") && f.length >= 3) {
				upgradeVersion = f[1];
				upgradeUrl = f[2];
			}
		}
	}

	private Account account(String email, boolean create) {
		email = email.trim().toLowerCase();
		Account a = accounts.get(email);
		if (a == null && create) accounts.put(email, a = new Account(email));
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/ads/") && new File(dataDir, path).isFile() && !path.contains("..")) { // an ad image
				byte[] png = Files.readAllBytes(new File(dataDir, path).toPath());
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
				return;
			}
			if (path.equals("/") && ex.getRequestMethod().equals("POST")) { // a ZWP channel page
				page(ex, body);
				return;
			}
			String reply, type = "text/xml; charset=utf-8";
			if (path.equals("/dispatch.xml") && dispatchDelay > 0) Thread.sleep(dispatchDelay);
			synchronized (this) {
				sweep();
				switch (path) {
				case "/dispatch.xml": reply = dispatch(q.get("email")); type = "text/plain; charset=utf-8"; break;
				case "/login-sid.xml": reply = login(q.get("jid"), q.get("pass")); break;
				case "/cache.xml": reply = exchange(q.get("sid"), null); break;
				case "/raw.xml": reply = exchange(q.get("sid"), new String(body, StandardCharsets.UTF_8)); break;
				case "/logout-sid.xml": reply = logout(q.get("sid")); break;
				case "/sms": reply = recordSms(new String(body, StandardCharsets.UTF_8)); type = "text/plain"; break;
				case "/advjava": reply = ads(new String(body, StandardCharsets.UTF_8)); break;
				case "/advisit": visits.add(new String(body, StandardCharsets.UTF_8)); reply = "ok"; type = "text/plain"; break;
				default: reply = null;
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length); // a Content-Length the client relies on
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	// ---- dispatch and login ----

	/** Plain text: "dest=&mo=" (subscription needed) or "id=&password=&ip=&zwp=...". */
	private String dispatch(String email) {
		Account a = email == null ? null : account(email, false);
		StringBuilder r = new StringBuilder();
		if (a == null || !a.subscribed) {
			r.append("dest=").append(SUBSCRIBE_NUMBER).append("&mo=").append(SUBSCRIBE_TEXT);
		} else {
			if (a.token == null) {
				a.token = "u" + (nextToken++) + "@pica";
				a.key = hex(4);
			}
			String host = "127.0.0.1:" + port();
			r.append("id=").append(a.token).append("&password=").append(a.key).append("&ip=").append(host).append("&zwp=").append(host);
			if (upgradeVersion != null) r.append("&version=").append(upgradeVersion).append("&url=").append(upgradeUrl);
			if (a.adInterval > 0) r.append("&ad_interval=").append(a.adInterval); // ads served (showAds)
		}
		for (int i = 0; i < notices.size() && i < 3; i++) r.append("&notice=").append(notices.get(i));
		if (a != null && a.subscribed) r.append("&ad=1"); // the channel tabs (and ads) are on
		return r.toString();
	}

	private String login(String token, String key) {
		Account a = null;
		for (Account x : accounts.values()) if (x.token != null && x.token.equals(token)) a = x;
		if (a == null || !a.subscribed || !a.key.equals(key)) return "<jabber><jerror>" + esc("登录失败，请稍后再试") + "</jerror></jabber>";
		Session s = new Session(hex(8), a);
		sessions.put(s.sid, s);
		// The result from the token asks the client for its IM credentials (loginmsn); it ends the batch.
		return "<jabber><sid>" + s.sid + "</sid><iq type='result' from='" + esc(a.token) + "'/></jabber>";
	}

	private String logout(String sid) {
		Session s = sid == null ? null : sessions.remove(sid);
		if (s != null) end(s);
		return "<jabber></jabber>";
	}

	private void end(Session s) {
		boolean was = s.online;
		s.online = s.present = false;
		if (was) broadcast(s.account);
	}

	private void sweep() {
		long now = System.currentTimeMillis();
		for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
			Session s = i.next();
			if (now - s.seen > IDLE_MS) {
				i.remove();
				end(s);
			}
		}
	}

	// ---- polling and stanzas ----

	/** cache (body null) or raw: acts on the client's stanzas, then returns what waits for it. */
	private String exchange(String sid, String body) throws Exception {
		Session s = sid == null ? null : sessions.get(sid);
		if (s == null) return "<jabber><jerror>" + esc("连接已断开，请重新登录") + "</jerror></jabber>";
		s.seen = System.currentTimeMillis();
		if (body != null) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) stanza(s, (Element) n);
		}
		StringBuilder r = new StringBuilder("<jabber>");
		for (String x : s.out) r.append(x);
		s.out.clear();
		if (!s.last.isEmpty()) r.append(s.last.removeFirst());
		return r.append("</jabber>").toString();
	}

	private void stanza(Session s, Element e) {
		Account a = s.account;
		String name = e.getTagName(), type = e.getAttribute("type");
		Element q = child(e, "query");
		String ns = q == null ? "" : q.getAttribute("xmlns");
		Element item = q == null ? null : child(q, "item");
		if (ns.equals("jabber:iq:register")) {
			if (child(q, "remove") != null) msnLogout(s);
			else msnLogin(s, text(q, "username"), text(q, "password"));
		} else if (ns.equals("jabber:iq:picazone")) {
			s.out.add(channels());
		} else if (!s.online) {
			return;
		} else if (name.equals("message")) {
			Account b = account(email(e.getAttribute("to")), false);
			Session o = b == null ? null : online(b);
			if (o != null && !b.blocked.contains(a.email) && text(e, "body") != null)
				o.out.add("<message from='" + esc(jid(a.email)) + "' type='chat'><body>" + esc(text(e, "body")) + "</body></message>");
		} else if (name.equals("presence")) {
			if (type.equals("available") && e.getAttribute("to").isEmpty()) signIn(s);
			else if (type.equals("available")) setStatus(s, text(e, "show"), text(e, "status"));
			// "subscribed" answers a gateway subscribe this stand-in never sends: nothing to do.
		} else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
			StringBuilder r = new StringBuilder("<iq type='result'><query xmlns='jabber:iq:roster'>");
			for (String c : a.roster) r.append(rosterItem(account(c, true), a.blocked.contains(c) ? "block" : "normal"));
			s.out.add(r.append("</query></iq>").toString());
		} else if (ns.equals("jabber:iq:roster") && item != null) {
			rosterChange(s, email(item.getAttribute("jid")), item.getAttribute("subscription"));
		} else if (ns.equals("jabber:iq:msnauth") && item != null) {
			String r = email(item.getAttribute("jid"));
			a.asks.remove(r);
			if (item.getAttribute("subscription").equals("accept")) a.allowed.add(r);
			else a.blocked.add(r);
			tell(a, account(r, true));
		} else if (ns.equals("vcard-temp")) {
			a.nickname = text(q, "NICKNAME") == null ? "" : text(q, "NICKNAME");
			s.status = "";
			s.out.add("<iq type='set'><query xmlns='vcard-temp'><NICKNAME>" + esc(a.nickname) + "</NICKNAME></query></iq>");
			broadcast(a);
		}
	}

	private void msnLogin(Session s, String user, String password) {
		Account a = s.account;
		if (user == null || !user.trim().equalsIgnoreCase(a.email) || a.password == null || !a.password.equals(password)) {
			s.out.add("<iq type='error'><error code='401'>" + esc("帐号或密码错误") + "</error></iq>");
			return;
		}
		for (Session o : sessions.values()) {
			if (o != s && o.account == a && o.online) { // signed in elsewhere: the older session ends
				o.online = o.present = false;
				o.out.add("<presence type='unavailable' from='" + GATEWAY + "' to='" + esc(a.token) + "'/>");
			}
		}
		s.online = true;
		s.last.add("<iq type='result' id=''/>"); // asks the client for its roster and presence
	}

	private void msnLogout(Session s) {
		if (!s.online) return;
		end(s);
		s.out.add("<presence type='unavailable' from='" + GATEWAY + "' to='" + esc(s.account.token) + "'/>");
	}

	/** The client's first presence: sign-in complete, contacts' presence, waiting requests, own nickname. */
	private void signIn(Session s) {
		Account a = s.account;
		s.present = true;
		s.out.add("<presence from='" + GATEWAY + "' to='" + esc(a.token) + "'/>");
		for (String c : a.roster) {
			Account b = account(c, true);
			if (visible(b, a)) s.out.add(presence(b, a));
		}
		for (String r : a.asks) s.out.add(ask(account(r, true)));
		s.last.add("<iq type='result' from='" + esc(jid(a.email)) + "' to='" + esc(a.token) + "'><query xmlns='vcard-temp'><NICKNAME>"
				+ esc(a.nickname) + "</NICKNAME></query></iq>");
		broadcast(a);
	}

	private void setStatus(Session s, String show, String status) {
		s.show = show == null ? "" : show.trim();
		s.status = status == null ? "" : status.trim();
		StringBuilder p = new StringBuilder("<presence from='").append(esc(jid(s.account.email))).append("'>");
		if (s.show.length() > 0) p.append("<show>").append(esc(s.show)).append("</show>");
		s.out.add(p.append("<status>").append(esc(displayName(s))).append("</status></presence>").toString());
		broadcast(s.account);
	}

	/** Add (no subscription), remove, block, unblock, rmblk (remove and block): echoed to the owner. */
	private void rosterChange(Session s, String c, String sub) {
		Account a = s.account, b = account(c, true);
		if (sub.isEmpty()) {
			a.roster.add(c);
			a.allowed.add(c);
			s.out.add(item(b, a.blocked.contains(c) ? "block" : "normal"));
			if (!b.allowed.contains(a.email) && !b.blocked.contains(a.email) && b.asks.add(a.email)) {
				Session o = online(b);
				if (o != null && o.present) o.out.add(ask(a));
			}
			if (visible(b, a)) s.out.add(presence(b, a));
		} else if (sub.equals("remove")) {
			a.roster.remove(c);
			s.out.add(item(b, sub));
		} else if (sub.equals("block") || sub.equals("unblock") || sub.equals("rmblk")) {
			if (sub.equals("unblock")) a.blocked.remove(c);
			else a.blocked.add(c);
			if (sub.equals("rmblk")) a.roster.remove(c);
			s.out.add(item(b, sub));
		} else {
			return;
		}
		tell(a, b);
	}

	// ---- presence ----

	private Session online(Account a) {
		for (Session s : sessions.values()) if (s.account == a && s.online) return s;
		return null;
	}

	/** Whether viewer sees b online: b signed in, not appearing offline, viewer allowed and not blocked. */
	private boolean visible(Account b, Account viewer) {
		Session s = online(b);
		return s != null && s.present && !s.show.equals("iv") && b.allowed.contains(viewer.email) && !b.blocked.contains(viewer.email);
	}

	private String presence(Account b, Account viewer) {
		if (!visible(b, viewer)) return "<presence from='" + esc(jid(b.email)) + "' type='unavailable'/>";
		Session s = online(b);
		StringBuilder p = new StringBuilder("<presence from='").append(esc(jid(b.email))).append("'>");
		if (s.show.length() > 0) p.append("<show>").append(esc(s.show)).append("</show>");
		p.append("<status>").append(esc(displayName(s))).append("</status>");
		return p.append("<gbcode>").append(esc(b.nickname.toLowerCase())).append("</gbcode></presence>").toString();
	}

	private static String displayName(Session s) { return s.status.length() > 0 ? s.status : s.account.nickname; }

	/** Sends a's presence to every signed-in session that lists a. */
	private void broadcast(Account a) {
		for (Session o : sessions.values()) if (o.present && o.account.roster.contains(a.email)) o.out.add(presence(a, o.account));
	}

	/** Sends a's presence to b, if b is signed in and lists a. */
	private void tell(Account a, Account b) {
		Session o = online(b);
		if (o != null && o.present && b.roster.contains(a.email)) o.out.add(presence(a, b));
	}

	private static String item(Account b, String subscription) {
		return "<iq type='set'><query xmlns='jabber:iq:roster'>" + rosterItem(b, subscription) + "</query></iq>";
	}

	private static String rosterItem(Account b, String subscription) {
		return "<item jid='" + esc(jid(b.email)) + "' name='" + esc(b.nickname) + "' gbcode='" + esc(b.nickname.toLowerCase())
				+ "' subscription='" + subscription + "'/>";
	}

	private static String ask(Account from) {
		return "<iq type='get'><query xmlns='jabber:iq:msnauth'><item jid='" + esc(jid(from.email)) + "' name='" + esc(from.nickname)
				+ "' subscription='ask'/></query></iq>";
	}

	// ---- channel list and pages ----

	/**
	 * The channel list from channels.txt: "entry|id|folder|icon|mode|params|caption" and
	 * "action|id|type|label|url|phone" lines, as one picazone result.
	 */
	private String channels() {
		Map<String, StringBuilder> items = new LinkedHashMap<String, StringBuilder>();
		try {
			for (String line : Files.readAllLines(new File(dataDir, "channels.txt").toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|", -1);
				if (f[0].equals("entry") && f.length >= 7) {
					items.put(f[1], new StringBuilder("<item id='" + esc(f[1]) + "' name='" + esc(f[6]) + "' folder='" + esc(f[2]) + "' icon='"
							+ Integer.parseInt(f[3]) + "' mode='" + esc(f[4]) + "' params='" + esc(f[5]) + "'>"));
				} else if (f[0].equals("action") && f.length >= 6 && items.containsKey(f[1])) {
					items.get(f[1]).append("<action type='" + esc(f[2]) + (f[3].isEmpty() ? "" : "' label='" + esc(f[3])) + "' url='" + esc(f[4]) + "' phone='" + esc(f[5]) + "'/>");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		StringBuilder r = new StringBuilder("<iq type='result' from='pica'><query xmlns='jabber:iq:picazone'>");
		for (StringBuilder i : items.values()) r.append(i).append("</item>");
		return r.append("</query></iq>").toString();
	}

	/**
	 * A ZWP page request (POST to the page host, empty path): 480 until the client authenticates
	 * (Pica-Auth "token/key", answered with a pica-session header; later requests send
	 * Pica-Session), else the page its body names as records, or 404.
	 */
	private void page(HttpExchange ex, byte[] body) throws IOException {
		int status = 480;
		byte[] out = null;
		String auth = ex.getRequestHeaders().getFirst("Pica-Auth"), sid = ex.getRequestHeaders().getFirst("Pica-Session"), session = null;
		synchronized (this) {
			Account a = null;
			if (auth != null && auth.indexOf('/') > 0) {
				String token = auth.substring(0, auth.indexOf('/')) + "@pica", key = auth.substring(auth.indexOf('/') + 1);
				for (Account x : accounts.values()) if (token.equals(x.token) && key.equals(x.key) && x.subscribed) a = x;
				if (a != null) pageSessions.put(session = hex(8), a);
			} else if (sid != null) {
				a = pageSessions.get(sid);
			}
			if (a != null) {
				// Request: [short 1, int n, n bytes of client data], short 2, int n, byte, UTF link,
				// int, byte, byte, byte count, count x (UTF key, byte 0, UTF value).
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				if (in.readShort() == 1) {
					in.skipBytes(in.readInt());
					in.readShort();
				}
				in.readInt();
				in.readByte();
				String link = in.readUTF();
				in.readInt();
				in.readByte();
				in.readByte();
				Map<String, String> fields = new LinkedHashMap<String, String>();
				for (int i = in.readUnsignedByte(); i > 0; i--) {
					String k = in.readUTF();
					in.readByte();
					fields.put(k, in.readUTF());
				}
				pageRequests.add(link);
				if (!fields.isEmpty()) forms.add(fields);
				out = encodePage(link, fields);
				status = out == null ? 404 : 200;
			}
		}
		if (session != null) ex.getResponseHeaders().set("pica-session", session);
		if (out == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, out.length); // the client parses up to the Content-Length
		ex.getResponseBody().write(out);
	}

	/**
	 * Encodes pages/&lt;path of the link&gt;.txt into the records ChatStorage reads, one line each:
	 * title|T, text|T, space, link|text|target (also web, dial, sms "phone;body", smsedit),
	 * image|slot|w|h|target|agent, field|group|name|default|maxlen[|#], choice|group|name|default|label=value...,
	 * submit|group|label|link. Received form fields follow as "name=value" texts. null: no such page.
	 */
	private byte[] encodePage(String link, Map<String, String> fields) throws IOException {
		String path = link.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*$", "").replaceFirst("^/+", "");
		File pages = new File(dataDir, "pages"), file = new File(pages, (path.isEmpty() ? "index" : path) + ".txt");
		if (path.contains("..") || !file.isFile()) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			int type;
			switch (f[0]) {
			case "title": type = 12288; d.writeUTF(f[1]); break;
			case "text": type = 12292; d.writeUTF(f[1]); break;
			case "space": type = 12289; break;
			case "link": case "web": case "dial": case "sms": case "smsedit":
				type = 12293;
				d.writeUTF(f[1]);
				d.writeByte(f[0].equals("web") ? -1 : f[0].equals("dial") ? -16 : f[0].equals("sms") ? -15 : f[0].equals("smsedit") ? -14 : 0);
				d.writeUTF(f[2]);
				d.writeUTF(""); // no visit report
				break;
			case "image":
				type = 12295;
				int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
				d.writeUTF("");
				d.writeInt(Integer.parseInt(f[1]));
				d.writeShort(w);
				d.writeShort(h);
				d.writeUTF("");
				d.writeUTF(f[4]);
				d.writeByte(Integer.parseInt(f[5]));
				d.writeUTF("");
				record(out, type, b.toByteArray());
				// the picture's data follows its record: a plain PNG of the given size
				java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				javax.imageio.ImageIO.write(img, "png", png);
				b.reset();
				d.writeInt(Integer.parseInt(f[1]));
				d.writeUTF("");
				d.writeUTF("");
				d.writeInt(png.size());
				d.write(png.toByteArray());
				type = 8192;
				break;
			case "field":
				type = 16384;
				d.writeByte(Integer.parseInt(f[1]));
				d.writeUTF(f[2]);
				d.writeUTF(f[3]);
				d.writeByte(f.length > 5 ? f[5].charAt(0) : 0); // '#': a password field
				d.writeByte(0);
				d.writeInt(Integer.parseInt(f[4]));
				break;
			case "choice":
				type = 16385;
				d.writeByte(Integer.parseInt(f[1]));
				d.writeUTF(f[2]);
				d.writeUTF(f[3]);
				d.writeByte(0);
				d.writeByte(0);
				d.writeByte(f.length - 4);
				for (int i = 4; i < f.length; i++) {
					d.writeUTF(f[i].substring(0, f[i].indexOf('=')));
					d.writeUTF(f[i].substring(f[i].indexOf('=') + 1));
				}
				break;
			case "submit":
				type = 16393;
				d.writeByte(Integer.parseInt(f[1]));
				d.writeUTF(f[2]);
				d.writeUTF(f[3]);
				d.writeByte(0);
				break;
			default:
				continue; // comments and blank lines
			}
			record(out, type, b.toByteArray());
		}
		for (Map.Entry<String, String> e : fields.entrySet()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeUTF(e.getKey() + "=" + e.getValue());
			record(out, 12292, b.toByteArray());
		}
		return out.toByteArray();
	}

	/** One record: short type, int size, the body. */
	private static void record(ByteArrayOutputStream out, int type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(type);
		d.writeInt(body.length);
		d.write(body);
	}

	// ---- ads (issue 8) ----

	/**
	 * The reply to an &lt;adreq from='E'&gt; holding &lt;item type='T' id='I' count='N'/&gt;: for
	 * each item the next N ads of type T in ads.txt after the one with id I (round the list), as
	 * &lt;ad/&gt; elements whose attributes are what the client's AdLoader takes (as the client
	 * uses them: caption the number or URL acted on, footnote the SMS text, url the image,
	 * linkExtra and linkTarget the visit report's dbid and sale). Nothing for an account whose
	 * ads are off.
	 */
	private String ads(String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element req = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Account a = account(req.getAttribute("from"), false);
		StringBuilder r = new StringBuilder("<?xml version='1.0' encoding='utf-8'?><ads>");
		for (Node n = req.getFirstChild(); a != null && a.adInterval > 0 && n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element item = (Element) n;
			List<String[]> of = new ArrayList<String[]>();
			int next = 0;
			for (String[] ad : ads) {
				if (!ad[1].equals(item.getAttribute("type"))) continue;
				of.add(ad);
				if (ad[2].equals(item.getAttribute("id"))) next = of.size();
			}
			int count = Math.min(of.size(), Integer.parseInt(item.getAttribute("count")));
			for (int i = 0; i < count; i++) {
				String[] ad = of.get((next + i) % of.size());
				String host = "127.0.0.1:" + port();
				r.append("<ad type='").append(ad[1]).append("' id='").append(esc(ad[2])).append("' heading='").append(esc(ad[8]))
						.append("' linkType='").append(ad[3]).append("' caption='").append(esc(ad[5].replace("{host}", host)))
						.append("' footnote='").append(ad[6].equals("-") ? "" : esc(ad[6])).append("' url='")
						.append(ad[4].equals("-") ? "" : "http://" + host + "/ads/" + ad[4]).append("' linkValue='' linkExtra='")
						.append(esc(ad[2])).append("' linkTarget='").append(esc(ad[7])).append("'/>");
			}
		}
		return r.append("</ads>").toString();
	}

	// ---- SMS from the WMA stand-in ----

	private String recordSms(String form) throws UnsupportedEncodingException {
		Map<String, String> f = query(form);
		String to = f.get("to"), text = f.get("text");
		sms.add(new String[] {to == null ? "" : URLDecoder.decode(to, "UTF-8"), text == null ? "" : URLDecoder.decode(text, "UTF-8")});
		return "ok";
	}

	// ---- helpers ----

	/** alice@hotmail.com <-> alice%hotmail.com@msn.pica */
	static String jid(String email) { return email.replace('@', '%') + "@" + GATEWAY; }

	static String email(String jid) {
		int at = jid.lastIndexOf('@');
		return (at > 0 && jid.substring(at + 1).equalsIgnoreCase(GATEWAY) ? jid.substring(0, at) : jid).replace('%', '@').toLowerCase();
	}

	/** The client's parser knows these five entities and single-quoted attributes only. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '\'': b.append("&apos;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
		return null;
	}

	private static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	/** The client does not URL-encode its query values, so they are taken as they come. */
	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) m.put(p.substring(0, eq), p.substring(eq + 1));
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
		return b.toString();
	}
}
