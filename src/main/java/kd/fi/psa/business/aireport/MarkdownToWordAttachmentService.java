/*
 * Turns Markdown text into a .docx byte array with Apache POI and attaches it to a bill's
 * attachment panel. toWord reads one line at a time: a line is a heading, a list item or a plain
 * paragraph, and addText splits plain text into normal and bold runs. attachMarkdownAsWord uploads
 * the bytes to the attachment file service, then registers the returned URL on the panel.
 */
package kd.fi.psa.business.aireport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 将Markdown文本转为Word文档（标题、列表、粗体、段落），作为附件上传到单据的附件面板
 */
public class MarkdownToWordAttachmentService {

    /**
     * One to six leading # followed by whitespace; group 1 is the run of #, group 2 the heading
     * text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    /**
     * Bullets -, * or + and numbered items such as 3. all match; group 1 is the text after the
     * marker.
     */
    private static final Pattern LIST_ITEM = Pattern.compile("^\\s*(?:[-*+]|\\d+\\.)\\s+(.*)$");
    /**
     * Non-greedy, so "**a** and **b**" gives two bold parts, not one spanning the whole text.
     */
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");

    public void attachMarkdownAsWord(String entity, long pk, String attachPanelKey, String markdown, String fileName) {
        byte[] docx = toWord(markdown);
        String name = fileName + ".docx";
        // Storage path is entity/pk/name, so uploading the same file name twice for one bill gives
        // the same path.
        String path = entity + "/" + pk + "/" + name;
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(docx)));
        Map<String, Object> attachment = new HashMap<>(4);
        attachment.put("name", name);
        attachment.put("url", url);
        // Size is the byte length of the generated document.
        attachment.put("size", docx.length);
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(attachment);
        AttachmentServiceHelper.upload(entity, pk, attachPanelKey, attachments);
    }

    public byte[] toWord(String markdown) {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Splits on LF or CRLF; lines that are empty or only whitespace add no paragraph.
            for (String line : markdown.split("\\r?\\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                XWPFParagraph paragraph = document.createParagraph();
                Matcher heading = HEADING.matcher(line);
                Matcher item = LIST_ITEM.matcher(line);
                // Headings are tested first, so a line matching both patterns is treated as a
                // heading.
                if (heading.matches()) {
                    XWPFRun run = paragraph.createRun();
                    run.setBold(true);
                    // Larger for higher levels: # gives 20 - 2 = 18 point, ###### gives 20 - 12 =
                    // 8 point.
                    run.setFontSize(20 - 2 * heading.group(1).length());
                    // The whole heading run is already bold, so ** markers are only removed, not
                    // parsed.
                    run.setText(heading.group(2).replace("**", ""));
                } else if (item.matches()) {
                    // Numbered items also get a bullet, so their numbers are dropped.
                    addText(paragraph, "• " + item.group(1));
                } else {
                    addText(paragraph, line);
                }
            }
            document.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // IO failures surface as a business exception carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 段落文本，**粗体** 部分加粗
     */
    private static void addText(XWPFParagraph paragraph, String text) {
        // Example: "a **b** c" gives runs "a ", bold "b" and " c"; an unpaired ** stays as literal
        // text.
        Matcher bold = BOLD.matcher(text);
        int start = 0;
        while (bold.find()) {
            paragraph.createRun().setText(text.substring(start, bold.start()));
            XWPFRun run = paragraph.createRun();
            run.setBold(true);
            run.setText(bold.group(1));
            start = bold.end();
        }
        paragraph.createRun().setText(text.substring(start));
    }
}
