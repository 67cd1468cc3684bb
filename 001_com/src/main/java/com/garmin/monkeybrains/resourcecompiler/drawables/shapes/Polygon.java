/*
 * Turns an XML polygon resource into vertices, each coordinate an exact number or a percentage of
 * the parent, and emits Monkey C code that fills it. The constructor checks the points string
 * against a regex, builds Point and Coordinate objects and records whether the points are all
 * exact, all relative or mixed. draw first calls determineSizeAndOrigin, which may put screen
 * sizes into the parent dimensions, constant-fold them by compiling a one-line Monkey C file, turn
 * relative points into exact ones and resolve justification into mX and mY. pointsToString then
 * reads those updated fields, so it must run after determineSizeAndOrigin.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.shapes;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.Validator;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Polygon extends BasicDrawable {
    public static final String TAG = "polygon";
    public static final String ATTR_POINTS = "points";

    /**
     * Matches text made only of digits, spaces, parentheses, dots and + - * /, meaning arithmetic
     * with no identifiers left in it; for example "(240 - 0) / 2" matches but "dc.getWidth() / 2"
     * does not.
     */
    public static final String CONSTANT_REGEX = "[ 0-9\\(\\)\\.+*/-]+";

    /**
     * Ordinals index the four-element array returned by getBoundingBox.
     */
    public enum BBoxIndex {
        X_MIN, Y_MIN, X_MAX, Y_MAX
    }

    /**
     * UNKNOWN holds until the first point is added; setPointsType then moves to one of the other
     * three, and SOME_RELATIVE is never left.
     */
    public enum PointType {
        UNKNOWN, ALL_EXACT, ALL_RELATIVE, SOME_RELATIVE
    }

    /**
     * Create an instance of a Polygon from XML.
     */
    public static BasicDrawable xmlToPolygon(ResourceCompilerContext context, Map<String, String> attributes) {
        // An invalid or absent x or y only warns and falls back to "0", while color is checked at
        // ERROR level; points is not checked here because the constructor checks its format.
        String x = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN,
                attributes, "x", COORDINATE_X_REGEXS, COORDINATE_X_FORMATS, "0");
        String y = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN,
                attributes, "y", COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS, "0");
        // May be null; the constructor reports the format error in that case.
        String points = attributes.get(ATTR_POINTS);
        String color = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR,
                attributes, "color", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);

        // Parse the justification
        String xJust = Drawable.parseXJustification(context, attributes, x);
        String yJust = Drawable.parseYJustification(context, attributes, y);

        return new Polygon(context, x, y, points, color, xJust, yJust);
    }

    private ResourceCompilerContext mContext;
    private PointType mPointsType;
    private List<Point> mPoints;

    /**
     * One vertex, parsed from text such as "10, 50%" into an exact X of 10 and a relative Y of 50.
     */
    static class Point {
        private Coordinate pX;
        private Coordinate pY;

        public Point(String pointStr) {
            // Commas with any spaces around them separate X from Y; the constructor's regex and
            // getBoundingBox's "sX,sY" both supply exactly one comma.
            String[] splitPointStr = pointStr.split("[ ]*,[ ]*");
            pX = new Coordinate(splitPointStr[0]);
            pY = new Coordinate(splitPointStr[1]);
        }

        public Coordinate getX() {
            return pX;
        }

        public Coordinate getY() {
            return pY;
        }
    }

    static class Coordinate {
        private float mCoordinate;
        private boolean mRelative;

        /**
         * A trailing % marks the value as relative, and the stored number is the percentage
         * itself, so "25%" gives 25.0 with mRelative true.
         */
        public Coordinate(String coordinateStr) {
            mRelative = coordinateStr.endsWith("%");
            mCoordinate = mRelative ? parseNumber(coordinateStr.substring(0, coordinateStr.length() - 1)) : parseNumber(coordinateStr);
        }

        private static float parseNumber(String numberStr) {
            // Text containing "0x" in any case goes through Long.decode, so "-0x10" gives -16.0;
            // other text goes through Float.valueOf. Either can throw NumberFormatException, which
            // the constructor catches.
            return numberStr.toLowerCase().contains("0x") ? (float) Long.decode(numberStr) : Float.valueOf(numberStr);
        }

        public float getCoordinate() {
            return mCoordinate;
        }

        public boolean getRelativity() {
            return mRelative;
        }
    }

    public Polygon(ResourceCompilerContext context,
                   String x, String y, String points, String color, String xJust, String yJust) {
        super(x, y, color, xJust, yJust);

        mContext = context;
        mPointsType = PointType.UNKNOWN;
        mPoints = new ArrayList<>();

        // Each number may be hex, a possibly negative integer, an integer percentage or a decimal
        // percentage; plain decimals such as "1.5" and negative percentages do not match.
        String numRegex = "((-?0x[0-9a-fA-F]+)|(-?\\d+)|(\\d+%)|(\\d+\\.\\d+%))";
        String pairRegex = "(\\[[ ]*" + numRegex + ",[ ]*" + numRegex +  "[ ]*\\])";
        // One pair followed by {2,} more requires at least three vertices, so
        // "[[0,0],[10,0],[5,10]]" matches and a two-point list does not.
        String pointsRegex = "\\[[ ]*" + pairRegex + "(,[ ]*" + pairRegex + "){2,}[ ]*\\]";

        if (points != null && points.matches(pointsRegex)) {
            // Strips the outer brackets and splits between pairs: "[[0,0], [10,0], [5,10]]"
            // becomes "0,0], [10,0], [5,10]]", then "0,0], [10,0], [5,10", then {"0,0", "10,0",
            // "5,10"}.
            String one = points.split("\\[[ ]*\\[")[1];
            String two = one.split("\\][ ]*\\]")[0];
            String[] pointsArray = two.split("\\][ ]*,[ ]*\\[");

            for (String pointStr: pointsArray) {
                try {
                    Point point = new Point(pointStr.trim());
                    mPoints.add(point);
                    setPointsType(point);
                } catch (NumberFormatException e) {
                    mContext.error("Polygon points must be declared in the format: [[x1, y1], [x2, y2], ..., [xN, yN]]");
                }
            }
        } else {
            context.error("Polygon points must be declared in the format: [[x1, y1], [x2, y2], ..., [xN, yN]]");
        }
    }

    /**
     * pWidth and pHeight are Monkey C expressions for the parent size; the method rewrites mX and
     * mY in place and, through getBoundingBox, may rewrite mPoints.
     */
    @Override
    public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight) {
        Boolean foldedDimensions = false;
        Device device = mContext.getDevice();
        AppTypeManager.AppType appType = mContext.getAppType();
        Device.Resolution resolution = null;
        String xJust = null;
        String yJust = null;

        // Screen size is not used when there is no device, the device can change orientation or
        // has a control bar, or the app is a data field. Mixed points are then an error because
        // their box cannot be written in terms of the parent alone; all-relative and all-exact
        // points still work.
        if (device == null || device.supportsOrientationChange() || device.supportsControlBar() || appType == AppTypeManager.AppType.DATAFIELD) {
            if (mPointsType == PointType.SOME_RELATIVE) {
                mContext.error("Unable to determine the parent dimensions of a polygon resource.");
            }
        } else {
            resolution = device.getScreenResolution();
            if (resolution != null) {
                String foldedWidth = null;
                String foldedHeight = null;
                // The menu bar height is taken off the usable height; for example, a 240x240
                // screen with a 40 pixel menu bar gives 200.
                int height = (resolution.getHeight() - device.getMenuBarHeight());
                String error = "Unable to determine the bounding box of a polygon resource. " +
                        "A constant parent drawable %s should be specified when providing a polygon " +
                        "with a combination of relative points and exact points.";

                // Puts numbers in place of dc.getWidth() and dc.getHeight(); with the sizes above,
                // "dc.getHeight() / 2" becomes "200 / 2".
                pWidth = pWidth.replaceAll("dc.getWidth\\(\\)", Integer.toString(resolution.getWidth()))
                    .replaceAll("dc.getHeight\\(\\)", Integer.toString(height));
                pHeight = pHeight.replaceAll("dc.getWidth\\(\\)", Integer.toString(resolution.getWidth()))
                        .replaceAll("dc.getHeight\\(\\)", Integer.toString(height));

                // With mixed points, each dimension must now be plain arithmetic, or folding
                // cannot turn the relative points into exact ones.
                if (!pWidth.matches(CONSTANT_REGEX) && mPointsType == PointType.SOME_RELATIVE) {
                    mContext.error(String.format(error, "width"));
                } else if (!pHeight.matches(CONSTANT_REGEX) && mPointsType == PointType.SOME_RELATIVE) {
                    mContext.error(String.format(error, "height"));
                } else {
                    // Folding is tried for every point type; only when both dimensions fold does
                    // foldedDimensions become true, which lets getBoundingBox convert relative
                    // points to exact ones.
                    foldedWidth = constantFold(pWidth);
                    foldedHeight = constantFold(pHeight);

                    if (foldedWidth != null && foldedHeight != null) {
                        foldedDimensions = true;
                        pWidth = foldedWidth;
                        pHeight = foldedHeight;
                    } else if (mPointsType == PointType.SOME_RELATIVE) {
                        mContext.error("Unable to determine the bounding box of a polygon resource.");
                    }
                }
            }
        }

        // Each entry is either a numeric literal or an expression in pWidth or pHeight.
        String[] boundingBox = getBoundingBox(pWidth, pHeight, foldedDimensions);

        // Width and height stay expressions, for example "((10.0) - (0.0))" for an X range of 0.0
        // to 10.0.
        String width = "((" + boundingBox[BBoxIndex.X_MAX.ordinal()] + ") - ("
                + boundingBox[BBoxIndex.X_MIN.ordinal()] + "))";
        String height = "((" + boundingBox[BBoxIndex.Y_MAX.ordinal()] + ") - ("
                + boundingBox[BBoxIndex.Y_MIN.ordinal()] + "))";

        // Common predefined string
        if (mX.equals("center") || mX.equals("left") || mX.equals("right") || mX.endsWith("%") ||
                mY.equals("center") || mY.equals("top") || mY.equals("bottom") || mY.endsWith("%")) {
            // The keyword cases set mX directly and leave xJust null, so getJustifiedX is applied
            // only to the percentage and numeric cases.
            if (mX.equals("center")) {
                mX = "(" + pX + " + "
                        + "((" + pWidth + " / 2) - (" + width + " / 2))"
                        + ")";
            } else if (mX.equals("left")) {
                mX = pX;
            } else if (mX.equals("right")) {
                // Places the box so its right edge meets the parent width; pX is not added in this
                // branch.
                mX ="(" + pWidth + " - " + width + ")";
            } else if (mX.endsWith("%")) {
                // A percentage x is measured from pX as a fraction of the parent width, then
                // justified below against the box.
                String percentage = Drawable.extractPercentage(mX);
                xJust = "(" + pX + " + "
                        + "(" + pWidth + " * " + percentage + ")"
                        + ")";
            } else {
                // Reached when mX is numeric but mY is a keyword or percentage, so that x is still
                // offset by the parent origin.
                xJust = "(" + pX + " + " + mX + ")";
            }

            // Same rules as for x, using pY, pHeight and the box height.
            if (mY.equals("center")) {
                mY = "(" + pY + " + "
                        + "((" + pHeight + " / 2) - (" + height + " / 2))"
                        + ")";
            } else if (mY.equals("top")) {
                mY = pY;
            } else if (mY.equals("bottom")) {
                mY = "(" + pHeight + " - " + height + ")";
            } else if (mY.endsWith("%")) {
                String percentage = Drawable.extractPercentage(mY);
                yJust = "(" + pY + " + "
                        + "(" + pHeight + " * " + percentage + ")"
                        + ")";
            } else {
                yJust = "(" + pY + " + " + mY + ")";
            }
        } else {
            // Explicit reference so simply add the parent's x,y coordinates
            xJust = "(" + pX + " + " + mX + ")";
            yJust = "(" + pY + " + " + mY + ")";
        }

        // The box minimum and maximum are passed so justification can take the polygon's extent
        // into account.
        if (xJust != null) {
            mX = getJustifiedX(xJust, boundingBox[BBoxIndex.X_MIN.ordinal()], boundingBox[BBoxIndex.X_MAX.ordinal()]);
        }

        if (yJust != null) {
            mY = getJustifiedY(yJust, boundingBox[BBoxIndex.Y_MIN.ordinal()], boundingBox[BBoxIndex.Y_MAX.ordinal()]);
        }
    }

    /**
     * Writes "var <name> = <dimension>;" into dimension.mc in a new temp directory and runs the
     * compiler stages on it in order: syntax analysis, namespace building, semantic analysis, an
     * optimizer limited to constant folding, and validation. Any stage that reports errors ends
     * the method with null. On success the variable's initial value is returned as text when it is
     * numeric; null means the expression could not be folded.
     */
    private String constantFold(String dimension) {
        File tempProjectDir = null;
        try {
            Compiler2Context compilerCtx = new Compiler2Context(Compiler2.BuildType.PRG,
                    mContext.getDevice(),
                    mContext.getPartNumber(),
                    true,
                    null,
                    mContext.getAppType());

            tempProjectDir = Files.createTempDirectory("polygon").toFile();
            File tempOutputDir = new File(tempProjectDir + File.separator + "bin");
            File tempFile = new File(tempProjectDir + File.separator + "dimension.mc");
            // The random suffix from mContext keeps the variable name apart from identifiers the
            // dimension expression might contain.
            String varName = "rez_cmp_local_polygon_" + mContext.randomString(10);
            byte[] fileBytes = ("var " + varName + " = " + dimension + ";").getBytes();
            FileUtils.writeByteArrayToFile(tempFile, fileBytes);

            SyntaxAnalyzerContext context = new SyntaxAnalyzerContext(compilerCtx, tempProjectDir, tempOutputDir, mContext.disableV2Opcodes());
            SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(context);

            try (InputStream stream = new FileInputStream(tempFile)) {
                syntaxAnalyzer.runSyntaxAnalysis(tempFile.getAbsolutePath(), stream);
            }

            // Each stage is checked before the next, since later stages work on what the earlier
            // ones produced.
            if (compilerCtx.hasErrors()) {
                return null;
            }

            SemanticAnalyzerContext saCtx = new SemanticAnalyzerContext(compilerCtx);
            SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(saCtx);
            for (SyntaxAnalyzer.IrFileContext ctx : syntaxAnalyzer.getIrFiles()) {
                File irFile = ctx.getIrFile();
                try (InputStream stream = new FileInputStream(irFile)) {
                    PropertiesHandler propsHandler = new PropertiesHandler(ctx.getExcludedAnnotations(), compilerCtx);
                    NamespaceContext namespaceCtx = new NamespaceContext(irFile.getAbsolutePath(), stream, propsHandler, ctx.getSymbolsMap(), false, null);
                    semanticAnalyzer.buildNamespace(namespaceCtx);
                }
            }

            if (compilerCtx.hasErrors()) {
                return null;
            }

            semanticAnalyzer.runSemanticAnalysis();

            if (compilerCtx.hasErrors()) {
                return null;
            }

            final Namespace namespace = semanticAnalyzer.getNamespace();
            final Optimizer.OptimizationConfiguration config = new Optimizer.OptimizationConfiguration();

            config.add(Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING);

            OptimizerContext ctx = new OptimizerContext(compilerCtx, namespace, config, false, true);
            Optimizer optimizer = new Optimizer(ctx);
            optimizer.runOptimizer();

            if (compilerCtx.hasErrors()) {
                return null;
            }

            Validator validator = new Validator(compilerCtx, namespace);
            validator.runValidator();

            if (validator.hasErrors()) {
                return null;
            }

            // Looks the variable up in the global namespace "$"; if the initializer did not fold
            // to a NumberValue, control falls through to the final return null.
            Type type = namespace.find(NamespaceId.parse("$", varName));
            if (type != null && type instanceof Variabledef) {
                Variabledef variabledef = (Variabledef) type;
                PrimitiveValue primitiveValue = variabledef.getInitialValue();
                if (primitiveValue != null && primitiveValue instanceof NumberValue) {
                    Number numberValue = ((NumberValue) primitiveValue).getValue();
                    // Only Integer, Float, Long and Double values are turned into text; any other
                    // Number type also ends in null.
                    if (numberValue instanceof Integer) {
                        return ((Integer) numberValue).toString();
                    } else if (numberValue instanceof Float) {
                        return ((Float) numberValue).toString();
                    } else if (numberValue instanceof Long) {
                        return ((Long) numberValue).toString();
                    } else if (numberValue instanceof Double) {
                        return ((Double) numberValue).toString();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The temp directory is removed on every path, and an error while deleting it is
            // ignored.
            if (tempProjectDir != null) {
                try {
                    FileUtils.deleteDirectory(tempProjectDir);
                } catch(IOException ioException) {}
            }
        }

        return null;
    }

    /**
     * When the parent dimensions folded and relative points exist, each relative coordinate is
     * folded to an exact number and its point is replaced. Then the extreme coordinates give the
     * box, in the order given by BBoxIndex.
     */
    private String[] getBoundingBox(String pWidth, String pHeight, boolean foldedDimension) {
        String[] box = new String[4];

        if (foldedDimension && (mPointsType == PointType.ALL_RELATIVE || mPointsType == PointType.SOME_RELATIVE)) {
            // Going from the last index down while calling set at that index does not disturb the
            // loop, since the list size never changes.
            for (int i = mPoints.size() - 1; i >= 0; i--) {
                Coordinate cX = mPoints.get(i).getX();
                Coordinate cY = mPoints.get(i).getY();

                if (cX.getRelativity() || cY.getRelativity()) {
                    String sX = Float.toString(cX.getCoordinate());
                    String sY = Float.toString(cY.getCoordinate());

                    if (cX.getRelativity()) {
                        // For example, with pWidth "240" and X "25%", this folds "(240 * (25.0 /
                        // 100.0))"; the result is turned into float text for the new point.
                        String x = constantFold("(" + pWidth + " * (" + cX.getCoordinate() + " / 100.0))");

                        if (x != null) {
                            sX = Float.toString(Float.valueOf(x));
                        } else {
                            mContext.error("Unable to determine the bounding box of a polygon resource.");
                        }
                    }

                    if (cY.getRelativity()) {
                        String y = constantFold("(" + pHeight + " * (" + cY.getCoordinate() + " / 100.0))");

                        if (y != null) {
                            sY = Float.toString(Float.valueOf(y));
                        } else {
                            mContext.error("Unable to determine the bounding box of a polygon resource.");
                        }
                    }

                    // Converted points replace the originals at the same index, so mPoints is
                    // rewritten in place and the vertex order is kept.
                    // pointsToString later emits these points as exact values.
                    mPoints.set(i, new Point(sX + "," + sY));
                }
            }
        }

        // Extremes are chosen by the stored numbers; on ties the earlier point is kept. An empty
        // mPoints fails at get(0).
        Coordinate leftMost, rightMost, topMost, bottomMost;
        leftMost = rightMost = mPoints.get(0).getX();
        topMost = bottomMost = mPoints.get(0).getY();
        for (int i = 1; i < mPoints.size(); i++) {
            if (mPoints.get(i).getX().getCoordinate() < leftMost.getCoordinate()) {
                leftMost = mPoints.get(i).getX();
            }
            if (mPoints.get(i).getX().getCoordinate() > rightMost.getCoordinate()) {
                rightMost = mPoints.get(i).getX();
            }
            if (mPoints.get(i).getY().getCoordinate() < topMost.getCoordinate()) {
                topMost = mPoints.get(i).getY();
            }
            if (mPoints.get(i).getY().getCoordinate() > bottomMost.getCoordinate()) {
                bottomMost = mPoints.get(i).getY();
            }
        }
        // A relative extreme becomes an expression in the parent size, and an exact one becomes a
        // float literal; for example, a rightmost 50% with pWidth "dc.getWidth()" gives
        // "(dc.getWidth() * (50.0 / 100.0))".
        box[BBoxIndex.X_MAX.ordinal()] = rightMost.getRelativity() ? "(" + pWidth + " * (" + Float.toString(rightMost.getCoordinate()) + " / 100.0))"
                : Float.toString(rightMost.getCoordinate());
        box[BBoxIndex.Y_MAX.ordinal()] = bottomMost.getRelativity() ? "(" + pHeight + " * (" + Float.toString(bottomMost.getCoordinate()) + " / 100.0))"
                : Float.toString(bottomMost.getCoordinate());
        box[BBoxIndex.X_MIN.ordinal()] = leftMost.getRelativity() ? "(" + pWidth + " * (" + Float.toString(leftMost.getCoordinate()) + " / 100.0))"
                : Float.toString(leftMost.getCoordinate());
        box[BBoxIndex.Y_MIN.ordinal()] = topMost.getRelativity() ? "(" + pHeight + " * (" + Float.toString(topMost.getCoordinate()) + " / 100.0))"
                : Float.toString(topMost.getCoordinate());

        return box;
    }

    @Override
    public void draw(MonkeyCWriter writer, String pX, String pY, String pWidth, String pHeight) {
        // Must come first because it sets mX and mY and may replace relative points, and
        // pointsToString uses all of them.
        determineSizeAndOrigin(pX, pY, pWidth, pHeight);

        // The color line is emitted only when a color was given; the fill call is emitted either
        // way.
        if (mColor != null) {
            writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor)
                    + ", Graphics.COLOR_TRANSPARENT);");
        }
        writer.emitLine("dc.fillPolygon(" + pointsToString(pX, pY, pWidth, pHeight) + ");");
    }

    /**
     * Each vertex becomes "[pX + mX + xOffset, pY + mY + yOffset]", and relative offsets become
     * fractions of pWidth or pHeight. For example, pX "0", mX "10" and the point (5, 50%) give an
     * X of "0 + 10 + 5.0". With no points it returns "", which gives "dc.fillPolygon();".
     */
    private String pointsToString(String pX, String pY, String pWidth, String pHeight) {
        if (mPoints.size() > 0) {
            StringBuilder sb = new StringBuilder("[");
            Coordinate x = mPoints.get(0).getX();
            Coordinate y = mPoints.get(0).getY();
            sb.append("[" + pX + " + " + mX + " + " +
                    (x.getRelativity() ? "(" + pWidth + " * (" + Float.toString(x.getCoordinate()) + " / 100.0))" : Float.valueOf(x.getCoordinate())) + ", "
                    + pY + " + " + mY + " + " +
                    (y.getRelativity() ? "(" + pHeight + " * (" + Float.toString(y.getCoordinate()) + " / 100.0))" : Float.valueOf(y.getCoordinate())) + "]");

            for (int i = 1; i < mPoints.size(); i++) {
                x = mPoints.get(i).getX();
                y = mPoints.get(i).getY();
                sb.append(", [" + pX + " + " + mX + " + " +
                        (x.getRelativity() ? "(" + pWidth + " * (" + Float.toString(x.getCoordinate()) + " / 100.0))" : Float.valueOf(x.getCoordinate())) + ", "
                        + pY + " + " + mY + " + " +
                        (y.getRelativity() ? "(" + pHeight + " * (" + Float.toString(y.getCoordinate()) + " / 100.0))" : Float.valueOf(y.getCoordinate())) + "]");
            }

            sb.append("]");
            return sb.toString();
        }

        return "";
    }

    /**
     * Combines each new point into the running classification: for example, (0,0) gives ALL_EXACT,
     * and a later (50%,50%) changes it to SOME_RELATIVE. A single point with one relative
     * coordinate gives SOME_RELATIVE at once.
     */
    private void setPointsType(Point point) {
        switch (mPointsType) {
            case UNKNOWN:
                if (point.getX().getRelativity() && point.getY().getRelativity()) {
                    mPointsType = PointType.ALL_RELATIVE;
                } else if (!point.getX().getRelativity() && !point.getY().getRelativity()) {
                    mPointsType = PointType.ALL_EXACT;
                } else {
                    mPointsType = PointType.SOME_RELATIVE;
                }
                break;
            case ALL_EXACT:
                if (point.getX().getRelativity() || point.getY().getRelativity()) {
                    mPointsType = PointType.SOME_RELATIVE;
                }
                break;
            case ALL_RELATIVE:
                if (!point.getX().getRelativity() || !point.getY().getRelativity()) {
                    mPointsType = PointType.SOME_RELATIVE;
                }
                break;
            case SOME_RELATIVE:
            default:
                break;
        }
    }
}
