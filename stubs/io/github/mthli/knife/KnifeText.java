// Stand-in for the Knife library's KnifeText: a small working replacement written from this app's callers.
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KnifeText extends EditText {

    public KnifeText(Context context) {
        super(context);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bold(boolean valid) { format(1, valid); }

    public void italic(boolean valid) { format(2, valid); }

    public void underline(boolean valid) { format(3, valid); }

    public void strikethrough(boolean valid) { format(4, valid); }

    public void bullet(boolean valid) { format(5, valid); }

    public void quote(boolean valid) { format(6, valid); }

    // Format codes: 1 bold, 2 italic, 3 underline, 4 strikethrough, 5 bullet, 6 quote.
    public boolean contains(int code) {
        int start = getSelectionStart(), end = getSelectionEnd();
        for (int i = start; i < end; i++) if (!covers(getEditableText(), i, code)) return false;
        return start < end;
    }

    public void fromHtml(String source) {
        setText(Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT));
    }

    // One line at a time: <b>, <i>, <u>, <strike> inside, a quoted line in <blockquote>,
    // a bullet line in <ul><li>, other lines ended by <br>, so fromHtml gives the same text back.
    public String toHtml() {
        Editable e = getEditableText();
        StringBuilder out = new StringBuilder();
        for (int start = 0, end; start < e.length(); start = end + 1) {
            end = TextUtils.indexOf(e, '\n', start);
            if (end < 0) end = e.length();
            boolean quote = covers(e, start, 6), bullet = covers(e, start, 5);
            if (quote) out.append("<blockquote>");
            if (bullet) out.append("<ul><li>");
            for (int i = start, next; i < end; i = next) {
                next = e.nextSpanTransition(i, end, CharacterStyle.class);
                for (int c = 1; c <= 4; c++) if (covers(e, i, c)) out.append('<').append(TAGS[c]).append('>');
                out.append(Html.escapeHtml(e.subSequence(i, next)));
                for (int c = 4; c >= 1; c--) if (covers(e, i, c)) out.append("</").append(TAGS[c]).append('>');
            }
            if (bullet) out.append("</li></ul>");
            if (quote) out.append("</blockquote>");
            else if (!bullet && end < e.length()) out.append("<br>");
        }
        return out.toString();
    }

    public void hideSoftInput() {
        clearFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
    }

    // Sets or clears one format on the selection; bullet and quote cover whole lines.
    private void format(int code, boolean valid) {
        Editable e = getEditableText();
        int start = getSelectionStart(), end = getSelectionEnd();
        if (code >= 5) {
            while (start > 0 && e.charAt(start - 1) != '\n') start--;
            while (end < e.length() && e.charAt(end) != '\n') end++;
            if (end < e.length()) end++;
        }
        for (Object o : e.getSpans(start, end, Object.class)) {
            if (!is(e, o, code)) continue;
            int a = e.getSpanStart(o), b = e.getSpanEnd(o);
            e.removeSpan(o);
            if (a < start) e.setSpan(make(code), a, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (b > end) e.setSpan(make(code), end, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (valid) e.setSpan(make(code), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final String[] TAGS = {"", "b", "i", "u", "strike"};

    private static boolean covers(Spanned e, int pos, int code) {
        for (Object o : e.getSpans(pos, pos, Object.class)) {
            if (is(e, o, code) && e.getSpanStart(o) <= pos && e.getSpanEnd(o) > pos) return true;
        }
        return false;
    }

    private static boolean is(Spanned e, Object o, int code) {
        if ((e.getSpanFlags(o) & Spanned.SPAN_COMPOSING) != 0) return false;
        switch (code) {
            case 1: return o instanceof StyleSpan && ((StyleSpan) o).getStyle() == Typeface.BOLD;
            case 2: return o instanceof StyleSpan && ((StyleSpan) o).getStyle() == Typeface.ITALIC;
            case 3: return o.getClass() == UnderlineSpan.class;
            case 4: return o instanceof StrikethroughSpan;
            case 5: return o instanceof BulletSpan;
            default: return o instanceof QuoteSpan;
        }
    }

    private static Object make(int code) {
        switch (code) {
            case 1: return new StyleSpan(Typeface.BOLD);
            case 2: return new StyleSpan(Typeface.ITALIC);
            case 3: return new UnderlineSpan();
            case 4: return new StrikethroughSpan();
            case 5: return new BulletSpan();
            default: return new QuoteSpan();
        }
    }
}
