/*
 * Formats notification items into display text with no Android dependency. Each Item cleans its
 * title and body through clean and falls back to per-kind wording when the cleaned text is empty.
 * format then folds a list of Items into one Content. The first item supplies the headline title
 * and body. Every item adds to the per-category counts, and at most six items become preview
 * lines. clean is the single normaliser for all of this text: it collapses whitespace and control
 * characters, drops bidi marks and truncates by code points.
 */
package com.dorvoria.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android-free formatter for notification text.
 */
public final class NotificationDisplay {
    private NotificationDisplay() {}

    /** One notification item. Empty titles and bodies fall back to Thai wording for the kind. */
    public static final class Item {
        public final String kind;
        public final String matchId;
        public final String day;
        public final String title;
        public final String body;

        public Item(String kind, String title, String body) {
            this(kind, title, body, "", "");
        }

        /**
         * Only title and body are cleaned, capped at 140 and 500 code points, so kind, matchId and
         * day are stored exactly as passed. A title made only of spaces cleans to "" and gets the
         * kind's fallback title.
         */
        public Item(
            String kind,
            String title,
            String body,
            String matchId,
            String day) {
            this.kind = kind;
            this.matchId = matchId;
            this.day = day;
            String cleanTitle = clean(title, 140);
            String cleanBody = clean(body, 500);
            this.title = cleanTitle.isEmpty() ? fallbackTitle(kind) : cleanTitle;
            this.body = cleanBody.isEmpty() ? fallbackBody(kind) : cleanBody;
        }
    }

    /** Grouped content: represents all items, not just the newest one. */
    public static final class Content {
        public final String title;
        public final String body;
        public final String summary;
        public final int count;
        public final List<String> lines;

        private Content(
            String title,
            String body,
            String summary,
            int count,
            List<String> lines) {
            this.title = title;
            this.body = body;
            this.summary = summary;
            this.count = count;
            this.lines = Collections.unmodifiableList(lines);
        }
    }

    /**
     * Returns null for a null or empty list. The headline is simply input.get(0), so the caller's
     * ordering decides which item leads.
     */
    public static Content format(List<Item> input) {
        if (input == null || input.isEmpty()) return null;
        Item headline = input.get(0);
        int count = input.size();
        List<String> lines = new ArrayList<>();
        int match = 0;
        int payment = 0;
        int owner = 0;
        for (Item item : input) {
            // Spotlight items are counted with match. Kinds other than match, spotlight, payment
            // and owner join no category but still count toward the total.
            if ("match".equals(item.kind) || "spotlight".equals(item.kind)) match++;
            else if ("payment".equals(item.kind)) payment++;
            else if ("owner".equals(item.kind)) owner++;
            // Only the first six items in list order become lines. Each line is title, dash and
            // body, re-cleaned to 260 code points.
            if (lines.size() < 6) {
                lines.add(clean(item.title + " — " + item.body, 260));
            }
        }
        List<String> categories = new ArrayList<>();
        if (match > 0) categories.add("ฟุตบอล " + match);
        if (payment > 0) categories.add("สมาชิก " + payment);
        if (owner > 0) categories.add("ผู้ดูแล " + owner);
        String summary = "รวม " + count + " เรื่อง"
            + (categories.isEmpty() ? "" : " · " + String.join(" · ", categories));
        // With 9 items only 6 lines exist, so the summary gains a note that the newest 6 are
        // shown.
        if (count > lines.size()) {
            summary += " · แสดงล่าสุด " + lines.size() + " เรื่อง";
        }
        // For 3 items the headline title is cut to 116 code points and the suffix with 3 - 1 = 2
        // is appended. A single item keeps its title as is, already capped at 140 by Item.
        String title = count == 1
            ? headline.title
            : clean(headline.title, 116) + " · อีก " + (count - 1) + " เรื่อง";
        return new Content(title, headline.body, summary, count, lines);
    }

    public static String clean(String raw, int maxCodePoints) {
        // A null input, or a limit below 1, yields the empty string rather than an ellipsis alone.
        if (raw == null || maxCodePoints < 1) return "";
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length();) {
            int point = raw.codePointAt(i);
            i += Character.charCount(point);
            if (Character.isWhitespace(point) || Character.isISOControl(point)) {
                // The flag is set only once output exists, and a space is written only before a
                // later kept code point. Leading and trailing whitespace therefore vanish, and any
                // run becomes one space, e.g. "  a \t\n b " becomes "a b".
                pendingSpace = out.length() > 0;
                continue;
            }
            // Bidi control marks are dropped.
            if (point == 0x200E || point == 0x200F
                || (0x202A <= point && point <= 0x202E)
                || (0x2066 <= point && point <= 0x2069)) {
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.appendCodePoint(point);
        }
        String value = out.toString();
        // Length is measured in code points so a surrogate pair counts once. Truncation keeps max
        // - 1 code points plus the ellipsis, so with max 5, "abcdefg" becomes "abcd…", exactly 5
        // code points.
        int total = value.codePointCount(0, value.length());
        if (total <= maxCodePoints) return value;
        return value.substring(0, value.offsetByCodePoints(0, maxCodePoints - 1)) + "…";
    }

    /**
     * A null or unknown kind gets the generic title. Spotlight and match have separate titles but
     * share one fallback body.
     */
    private static String fallbackTitle(String kind) {
        if ("spotlight".equals(kind)) return "แมตช์สำคัญวันนี้";
        if ("match".equals(kind)) return "เตือนคู่ฟุตบอลใกล้เริ่มแข่ง";
        if ("payment".equals(kind)) return "อัปเดตสถานะรายการสมาชิก";
        if ("owner".equals(kind)) return "มีรายการที่ผู้ดูแลต้องตรวจสอบ";
        return "อัปเดตจากแอป";
    }

    private static String fallbackBody(String kind) {
        if ("match".equals(kind) || "spotlight".equals(kind)) {
            return "แตะเพื่อตรวจคู่แข่งขันและเวลาเริ่มแข่ง";
        }
        if ("payment".equals(kind)) return "แตะเพื่อตรวจสถานะรายการสมาชิกของคุณ";
        if ("owner".equals(kind)) return "แตะเพื่ออ่านรายละเอียดรายการของผู้ดูแล";
        return "แตะเพื่ออ่านรายละเอียด";
    }
}
