/*
 * Builds a self-contained HTML page for release notes and provides the helpers a host web view
 * needs to work with it. build places the escaped title and date, the caller's body HTML, a dark
 * stylesheet and an inline script into one document, filling the stylesheet's focus color
 * placeholders from ARGB ints via toCss. The script turns each non-emoji body image into a link
 * whose href is IMAGE_SCHEME plus the image's index. A host that intercepts that navigation can
 * map the URL back with getImageIndex, then evaluate showImage to open the full-screen viewer and
 * hideImage to close it. Both scripts call functions the page's script defines on window, so they
 * only work once a page from build has loaded.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.text.TextUtils;

import java.util.Locale;

/**
 * GitHub release notes rendered as an HTML page with the given focus colors.
 */
public final class ReleaseNotesPage {
    /**
     * The base URL of the release notes.
     */
    public static final String BASE_URL = "https://github.com/";

    /**
     * The scheme a tapped image is identified by.
     */
    public static final String IMAGE_SCHEME = "electriceel-image:";

    /**
     * Placeholder tokens that build replaces in STYLE. Each token appears in several rules, and
     * String.replace substitutes every occurrence, so all focus rules get the same color.
     */
    private static final String FOCUSED_BACKGROUND = "{focusedBackground}";
    private static final String FOCUSED_TEXT = "{focusedText}";
    /**
     * Divisor of the viewport height for one arrow-key scroll step. For example, a 720px-high
     * viewport scrolls Math.round(720/3) = 240px per press.
     */
    private static final int SCROLL_FRACTION = 3;

    /**
     * Dark styling for the rendered release notes.
     */
    private static final String STYLE =
            "html{-webkit-text-size-adjust:100%}" +
            "body{margin:0;padding:27px 48px;background:transparent;color:#f0f6fc;font-family:sans-serif;font-size:16px;line-height:1.5;word-wrap:break-word}" +
            ".release-title{margin:0 0 4px;padding-bottom:0;border-bottom:0;font-size:2em;font-weight:600;line-height:1.25}" +
            ".release-date{margin-bottom:16px;padding-bottom:16px;border-bottom:1px solid rgba(61,68,77,0.702);color:#9198a1;font-size:14px}" +
            ".markdown-body>*:first-child{margin-top:0!important}" +
            ".markdown-body>*:last-child{margin-bottom:0!important}" +
            "a{color:#4493f8;text-decoration:none;padding:0 2px;margin:0 -2px;border-radius:4px;outline:none}" +
            "a:focus{background:" + FOCUSED_BACKGROUND + ";color:" + FOCUSED_TEXT + "}" +
            "a.image-link{display:inline-block;padding:4px;margin:-4px;border-radius:6px;vertical-align:top}" +
            "a.image-link:focus{background:" + FOCUSED_BACKGROUND + "}" +
            "a.anchor{display:none}" +
            "h1,h2,h3,h4,h5,h6{margin-top:24px;margin-bottom:16px;font-weight:600;line-height:1.25}" +
            "h1{font-size:2em;padding-bottom:.3em;border-bottom:1px solid rgba(61,68,77,0.702)}" +
            "h2{font-size:1.5em;padding-bottom:.3em;border-bottom:1px solid rgba(61,68,77,0.702)}" +
            "h3{font-size:1.25em}" +
            "h4{font-size:1em}" +
            "h5{font-size:.875em}" +
            "h6{font-size:.85em;color:#9198a1}" +
            "p,blockquote,ul,ol,dl,table,pre,details{margin-top:0;margin-bottom:16px}" +
            "ul,ol{padding-left:2em}" +
            "ul ul,ul ol,ol ol,ol ul{margin-top:0;margin-bottom:0}" +
            "li+li{margin-top:.25em}" +
            "li>p{margin-top:16px}" +
            ".task-list-item{list-style-type:none}" +
            ".task-list-item input{margin:0 .2em .25em -1.4em;vertical-align:middle}" +
            "strong,b{font-weight:600}" +
            "code,kbd,pre,tt,samp{font-family:monospace}" +
            "code,tt{padding:.2em .4em;margin:0;font-size:85%;white-space:break-spaces;background:rgba(101,108,118,0.2);border-radius:6px}" +
            "pre{padding:16px;overflow:auto;font-size:85%;line-height:1.45;background:rgba(255,255,255,0.039);border-radius:6px}" +
            "pre code,pre tt{padding:0;margin:0;font-size:100%;white-space:pre;background:transparent;border:0}" +
            "kbd{display:inline-block;padding:3px 5px;font-size:11px;line-height:10px;vertical-align:middle;" +
            "background:rgba(255,255,255,0.039);border:1px solid rgba(61,68,77,0.702);border-bottom-color:rgba(61,68,77,0.702);border-radius:6px}" +
            "blockquote{margin-left:0;margin-right:0;padding:0 1em;color:#9198a1;border-left:.25em solid #3d444d}" +
            "hr{height:.25em;padding:0;margin:24px 0;background:#3d444d;border:0}" +
            "table{display:block;width:max-content;max-width:100%;overflow:auto;border-spacing:0;border-collapse:collapse}" +
            "td,th{padding:6px 13px;border:1px solid #3d444d}" +
            "th{font-weight:600}" +
            "tr{border-top:1px solid rgba(61,68,77,0.702)}" +
            "tr:nth-child(2n){background:rgba(255,255,255,0.039)}" +
            "img{max-width:100%;box-sizing:content-box;border-style:none;vertical-align:top}" +
            "del{color:#9198a1}" +
            "mark{background:rgba(187,128,9,0.149);color:#f0f6fc}" +
            "details summary{cursor:pointer;border-radius:4px;outline:none}" +
            "details summary:focus{background:" + FOCUSED_BACKGROUND + ";color:" + FOCUSED_TEXT + "}" +
            ".octicon{display:inline-block;overflow:visible!important;vertical-align:text-bottom;fill:currentColor}" +
            ".markdown-alert{padding:8px 16px;margin-bottom:16px;border-left:.25em solid #3d444d}" +
            ".markdown-alert>:last-child{margin-bottom:0}" +
            ".markdown-alert-title{display:flex;align-items:center;font-weight:500;line-height:1}" +
            ".markdown-alert-title .octicon{margin-right:8px}" +
            ".markdown-alert-note{border-left-color:#1f6feb}.markdown-alert-note .markdown-alert-title{color:#4493f8}" +
            ".markdown-alert-tip{border-left-color:#238636}.markdown-alert-tip .markdown-alert-title{color:#3fb950}" +
            ".markdown-alert-important{border-left-color:#8957e5}.markdown-alert-important .markdown-alert-title{color:#ab7df8}" +
            ".markdown-alert-warning{border-left-color:#9e6a03}.markdown-alert-warning .markdown-alert-title{color:#d29922}" +
            ".markdown-alert-caution{border-left-color:#da3633}.markdown-alert-caution .markdown-alert-title{color:#f85149}" +
            ".user-mention,.team-mention{font-weight:600;white-space:nowrap}" +
            "#viewer{display:none;position:fixed;top:0;right:0;bottom:0;left:0;z-index:100;" +
            "background:#000;align-items:center;justify-content:center}" +
            "#viewer.shown{display:flex}" +
            "#viewer img{max-width:100%;max-height:100%;object-fit:contain}";

    /**
     * Image indexes follow querySelectorAll document order, and the same i is used both in each
     * href and by eeShowImage, so a tapped link's index finds its own image. An image already
     * inside a link reuses that link, and its target is removed so the tap stays in the same
     * frame. On ArrowDown or ArrowUp, the handler measures from the focused element's edge when
     * that element is on screen, otherwise from the viewport edge. If any visible focus target
     * lies beyond that point, with a 1px tolerance, default focus movement is left alone. PRE and
     * TABLE count as targets only when they scroll horizontally. Only when no such target exists
     * does the page scroll.
     */
    private static final String SCRIPT =
            "(function(){" +
            "var images=document.querySelectorAll('.markdown-body img:not(.emoji)');" +
            "for(var i=0;i<images.length;i++){" +
            "var image=images[i];" +
            "var link=image.closest('a');" +
            "if(!link){link=document.createElement('a');image.parentNode.insertBefore(link,image);link.appendChild(image);}" +
            "link.classList.add('image-link');" +
            "link.removeAttribute('target');" +
            "link.setAttribute('href','" + IMAGE_SCHEME + "'+i);" +
            "}" +
            "var viewer=document.getElementById('viewer');" +
            "var viewerImage=document.getElementById('viewer-image');" +
            "window.eeShowImage=function(i){" +
            "var image=images[i];" +
            "if(!image){return false;}" +
            "viewerImage.src=image.currentSrc||image.src;" +
            "viewerImage.alt=image.alt;" +
            "viewer.classList.add('shown');" +
            "return true;" +
            "};" +
            "window.eeHideImage=function(){" +
            "viewer.classList.remove('shown');" +
            "viewerImage.removeAttribute('src');" +
            "};" +
            "document.addEventListener('keydown',function(e){" +
            "var down=e.key==='ArrowDown';" +
            "if((!down&&e.key!=='ArrowUp')||e.defaultPrevented){return;}" +
            "var height=window.innerHeight;" +
            "var focused=document.activeElement;" +
            "var from=down?0:height;" +
            "if(focused&&focused!==document.body){" +
            "var rect=focused.getBoundingClientRect();" +
            "if(rect.bottom>0&&rect.top<height){from=down?rect.bottom:rect.top;}" +
            "}" +
            "var targets=document.querySelectorAll('a[href],summary,button,input,select,textarea,video[controls],audio[controls],[tabindex],pre,table');" +
            "for(var j=0;j<targets.length;j++){" +
            "var target=targets[j];" +
            "if(target===focused||target.disabled||target.getAttribute('tabindex')==='-1'||!target.getClientRects().length){continue;}" +
            "if((target.tagName==='PRE'||target.tagName==='TABLE')&&target.scrollWidth<=target.clientWidth){continue;}" +
            "var box=target.getBoundingClientRect();" +
            "if(box.bottom<=0||box.top>=height){continue;}" +
            "if(down?box.top>=from-1:box.bottom<=from+1){return;}" +
            "}" +
            "e.preventDefault();" +
            "window.scrollBy(0,(down?1:-1)*Math.round(height/" + SCROLL_FRACTION + "));" +
            "});" +
            "})();";

    /**
     * Holds only static members and is never instantiated.
     */
    private ReleaseNotesPage() {
    }

    /**
     * Builds the page for a rendered release.
     *
     * @param title the release name
     * @param date the release date
     * @param bodyHtml the rendered release notes HTML
     * @param focusedBackground the ARGB background color of focused elements
     * @param focusedText the ARGB text color of focused elements
     * @return the page
     */
    public static String build(String title, String date, String bodyHtml, int focusedBackground, int focusedText) {
        // Only the title and date are HTML-escaped; bodyHtml is inserted unchanged, so it must
        // already be HTML. The viewer markup and the script come last in the body, so the images
        // and the viewer elements have already been parsed when the script queries them.
        return "<!DOCTYPE html><html><head>" +
                "<meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<style>" + STYLE.replace(FOCUSED_BACKGROUND, toCss(focusedBackground)).replace(FOCUSED_TEXT, toCss(focusedText)) + "</style>" +
                "</head><body>" +
                "<h1 class=\"release-title\">" + TextUtils.htmlEncode(title) + "</h1>" +
                "<div class=\"release-date\">" + TextUtils.htmlEncode(date) + "</div>" +
                "<div class=\"markdown-body\">" + bodyHtml + "</div>" +
                "<div id=\"viewer\"><img id=\"viewer-image\"></div>" +
                "<script>" + SCRIPT + "</script>" +
                "</body></html>";
    }

    /**
     * Extracts the image a tapped link belongs to.
     *
     * @param url the link's destination
     * @return the image's index or -1
     */
    public static int getImageIndex(String url) {
        // A null URL or one without the image scheme is not an image tap and yields -1.
        if (url != null && url.startsWith(IMAGE_SCHEME)) {
            try {
                // The index is the text after the scheme; for example, a link for the fourth image
                // ends in "3" and yields 3.
                return Integer.parseInt(url.substring(IMAGE_SCHEME.length()));
            } catch (NumberFormatException e) {
                // A suffix that is not a number, or one outside the int range, also yields -1, so
                // callers only need to test for -1.
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds the script that expands an image over the page.
     *
     * @param index the image's position in the page
     * @return the script to evaluate
     */
    public static String showImage(int index) {
        // The index goes into the script as a decimal literal. eeShowImage returns false and
        // leaves the viewer hidden when no image has that index.
        return "eeShowImage(" + index + ")";
    }

    /**
     * Builds the script that dismisses an expanded image.
     *
     * @return the script to evaluate
     */
    public static String hideImage() {
        // Besides hiding the viewer, eeHideImage clears the viewer image's src, so the next
        // showImage starts without the old picture.
        return "eeHideImage()";
    }

    static String toCss(int color) {
        // The channels are unpacked from ARGB, and alpha uses an unsigned shift before masking.
        // For example, 0x80FF0000 gives rgba(255,0,0,0.502), since 128/255 is about 0.50196.
        // Locale.US keeps the decimal point a dot; a locale with a decimal comma would print
        // "0,502", which adds an extra argument to the CSS rgba value.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)",
                (color >> 16) & 0xFF,
                (color >> 8) & 0xFF,
                color & 0xFF,
                ((color >>> 24) & 0xFF) / 255f);
    }
}
