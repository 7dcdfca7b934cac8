// Part of the stand-in for the PaperCloud server: the PNG page images, drawn with java.awt (headless).
package com.welraria.papercloud.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class PageImages {

    /**
     * A template page: white with its check cells outlined. A finished page (task, page n, extra pages too): the page
     * it shows, the live strokes of page n and, in the sign region, the signer's name. Null when there is no such page.
     * scale = pixels per template unit.
     */
    static byte[] png(StubServer server, boolean templatePage, String id, int page, double scale) throws Exception {
        JSONObject file = null;
        JSONObject template;
        int showPage = page;
        try {
            if (templatePage) {
                template = server.template(id);
            } else {
                file = server.file(id);
                template = server.template(file.getString("templateId"));
                showPage = server.showPage(file, page);
            }
        } catch (StubServer.Refused e) {
            return null;
        }
        if (showPage < 1 || showPage > template.getIntValue("pageCount")) {
            return null;
        }
        BufferedImage image = new BufferedImage((int) (template.getDoubleValue("pageWidth") * scale), (int) (template.getDoubleValue("pageHeight") * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.GRAY);
        for (Object o : template.getJSONArray("cells")) {
            JSONObject cell = (JSONObject) o;
            if (cell.getIntValue("pageNum") == showPage) {
                g.drawRect((int) (cell.getDoubleValue("x") * scale), (int) (cell.getDoubleValue("y") * scale), (int) (cell.getDoubleValue("width") * scale), (int) (cell.getDoubleValue("height") * scale));
            }
        }
        if (file != null) {
            double k = scale / StubServer.UNIT;
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke((float) Math.max(1, 8 * k)));
            for (Object o : StubServer.strokes(file, page)) {
                JSONObject stroke = (JSONObject) o;
                if (stroke.getIntValue("e") != 0) {
                    continue;
                }
                int[] xs = new int[stroke.getJSONArray("points").size()];
                int[] ys = new int[xs.length];
                for (int i = 0; i < xs.length; i++) {
                    xs[i] = (int) (stroke.getJSONArray("points").getJSONObject(i).getIntValue("x") * k);
                    ys[i] = (int) (stroke.getJSONArray("points").getJSONObject(i).getIntValue("y") * k);
                }
                g.drawPolyline(xs, ys, xs.length);
            }
            if (file.getString("signer") != null && page == showPage) {
                for (Object o : template.getJSONArray("metadata")) {
                    JSONObject region = (JSONObject) o;
                    if (region.getIntValue("isSign") == 1 && region.getIntValue("pageNum") == page) {
                        // the first font that can show the whole name (DejaVu, the default, has no Chinese glyphs)
                        String signer = file.getString("signer");
                        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, (int) (region.getDoubleValue("height") * scale * 0.6));
                        if (font.canDisplayUpTo(signer) != -1) {
                            for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                                if (f.canDisplayUpTo(signer) == -1) {
                                    font = f.deriveFont((float) font.getSize());
                                    break;
                                }
                            }
                        }
                        g.setFont(font);
                        g.drawString(signer, (int) (region.getDoubleValue("x") * scale), (int) ((region.getDoubleValue("y") + region.getDoubleValue("height") * 0.8) * scale));
                    }
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
