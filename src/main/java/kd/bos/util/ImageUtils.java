package kd.bos.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.coobird.thumbnailator.Thumbnails;

public class ImageUtils {

    private ImageUtils() {
        // nothing to do.
    }

    /**
     * 将源输入流图片进行指定比列的压缩
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param scaleRatio
     *            等比例压缩比例
     * @throws IOException
     */
    public static void scale(InputStream src, OutputStream dist, double scaleRatio) throws IOException {
        // The ratio multiplies both sides and must be above zero: 0.5 turns 800x600 into 400x300.
        Thumbnails.of(src).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 将源输入流图片进行指定角度旋转及比列压缩
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param rotate
     *            旋转角度
     * @param scaleRatio
     *            等比例压缩比例
     * @throws IOException
     */
    public static void rotateAndscale(InputStream src, OutputStream dist, double rotate, double scaleRatio) throws IOException {
        // With 90 degrees and a ratio of 0.5, an 800x600 image comes out 300x400.
        Thumbnails.of(src).rotate(rotate).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 将源图片进行指定比列压缩
     * 
     * @param src
     *            源图片
     * @param dist
     *            目标输出流
     * @param scaleRatio
     *            等比例压缩比例
     * @throws IOException
     */
    public static void scale(BufferedImage src, OutputStream dist, double scaleRatio) throws IOException {
        Thumbnails.of(src).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 将源图片进行指定比列压缩
     * 
     * @param src
     *            源图片
     * @param dist
     *            目标输出流
     * @param scaleRatio
     *            等比例压缩比例
     * @param format
     *            目标图片格式（“jpg”“png”）
     * @throws IOException
     */
    public static void scale(BufferedImage src, OutputStream dist, double scaleRatio, String format) throws IOException {
        // The output is encoded in the given format, such as jpg or png, whatever the source was.
        Thumbnails.of(src).scale(scaleRatio).outputFormat(format).toOutputStream(dist);
    }

    /**
     * 将源输入流图片进行指定比列压缩
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param widthRatio
     *            宽压缩比
     * @param heightRatio
     *            高压缩比
     * @throws IOException
     */
    public static void scale(InputStream src, OutputStream dist, double widthRatio, double heightRatio) throws IOException {
        // Separate ratios can change the aspect ratio: 0.5 and 1.0 turn 800x600 into 400x600.
        Thumbnails.of(src).scale(widthRatio, heightRatio).toOutputStream(dist);
    }

    /**
     * 将源输入流图片进行指定大小压缩
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param width
     *            压缩宽度
     * @param height
     *            压缩高度
     * @throws IOException
     */
    public static void scale(InputStream src, OutputStream dist, int width, int height) throws IOException {
        // The image keeps its aspect ratio and fits within width x height.
        Thumbnails.of(src).size(width, height).toOutputStream(dist);
    }

    /**
     * 将源输入流图片进行比例压缩
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param compressionRatio
     *            压缩比（范围0-1）
     * @throws IOException
     */
    public static void compression(InputStream src, OutputStream dist, double compressionRatio) throws IOException {
        // Both ends are allowed: 0 and 1 pass the check.
        if (compressionRatio < 0 || compressionRatio > 1) {
            throw new IllegalArgumentException("压缩比例只能在0和1之间");
        }
        // scale(1.0) keeps the original size; Thumbnailator needs a size or scale before writing,
        // even when only quality changes.
        Thumbnails.of(src).scale(1.0).outputQuality(compressionRatio).toOutputStream(dist);
    }

    /**
     * 将源输入流图片进行指定格式转换
     * 
     * @param src
     *            源输入流
     * @param dist
     *            目标输出流
     * @param toFormat
     *            目标格式（“jpg”“png”）
     * @throws IOException
     */
    public static void convertFormat(InputStream src, OutputStream dist, String toFormat) throws IOException {
        // scale(1.0) keeps the size; Thumbnailator writes nothing without a size or scale.
        Thumbnails.of(src).scale(1.0).outputFormat(toFormat).toOutputStream(dist);
    }

    /**
     * 根据exif orientation标示计算旋转角度
     * 
     * @param orientation
     *            例如 1,3,6,8
     * @return 例如:0,90,180,270
     */
    public static double getRotateByOrientation(int orientation) {
        // Only 3, 6 and 8 rotate. Every other value, including 1 and the mirrored orientations,
        // returns 0. The angle is clockwise, as rotateAndscale turns: 6 gives 90.
        double rotate = 0;

        switch (orientation) {
        case 3:
            rotate = 180;
            break;

        case 6:
            rotate = 90;
            break;

        case 8:
            rotate = 270;
            break;

        }

        return rotate;
    }

    public static int getImageExifOrientation(InputStream is) throws Exception {
        Metadata readMetadata = ImageMetadataReader.readMetadata(is);
        // Stays 1 when no directory holds tag 274; if several do, the last one read wins. The
        // stream is consumed, so the image must be read from a fresh one.
        int orientation = 1;
        for (Directory directory : readMetadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                // 274 为 EXIF Orientation 标签
                if (tag.getTagType() == 274) {
                    orientation = directory.getInt(tag.getTagType());
                }
            }
        }
        return orientation;
    }
}
