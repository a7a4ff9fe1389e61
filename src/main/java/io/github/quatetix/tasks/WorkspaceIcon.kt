/*
 * Draws a small outlined icon on a Compose Canvas for a named glyph, building each picture by hand
 * from lines, circles, arcs and paths. WorkspaceIcon sizes the canvas to 24dp and derives a scale
 * from its width. Local helpers take coordinates on a 24-unit design grid, multiply them by that
 * scale and draw with one shared stroke weight. A when on the name, with any "-symbolic" suffix
 * removed, picks the drawing. Names that share a base drawing branch again on the same stripped
 * name to add their extras, and names outside the table fall through to substring tests and
 * finally to a three-row list glyph.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Holds no state, so each recomposition redraws from name and color alone, and color is used for
 * every stroke and every filled dot.
 */
@Composable
fun WorkspaceIcon(name: String, color: Color, modifier: Modifier = Modifier) {
    // The 24dp size is chained after whatever the caller's modifier already carries, and all
    // drawing happens inside this DrawScope.
    Canvas(modifier = modifier.size(24.dp)) {
        // Maps the 24-unit grid to pixels. On a 72px-wide canvas scale is 3, so grid point (12, 2)
        // lands at (36, 6). Only the width is read, so both axes use the same factor and shapes
        // keep their proportions.
        val scale = size.width / 24f

        // Every helper passes its coordinates through point, so all parts of a glyph share one
        // scale.
        fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
        // Segments use a width of 1.8 grid units, the same weight as the Stroke in ring, box and
        // shape, so each glyph has an even line weight.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, point(x1, y1), point(x2, y2), strokeWidth = 1.8f * scale)
        // Outlines a circle rather than filling it, with the radius given in grid units. With
        // scale 2, ring(12, 12, 9) gives an 18px radius centered at (24, 24).
        fun ring(x: Float, y: Float, radius: Float) =
            drawCircle(color, radius * scale, point(x, y), style = Stroke(1.8f * scale))
        // Takes the top-left corner and the size in grid units, with corners rounded by 1.5 units.
        // The stroke is centered on the edge, so half of its width falls outside the box.
        fun box(x: Float, y: Float, width: Float, height: Float) =
            drawRoundRect(
                color,
                point(x, y),
                size = Size(width * scale, height * scale),
                cornerRadius = CornerRadius(1.5f * scale),
                style = Stroke(1.8f * scale),
            )

        // Reads its arguments as x,y pairs that form an open polyline. A closed outline must
        // repeat its first point at the end, as the star and shield outlines do.
        fun shape(vararg values: Float) {
            // A fresh Path on each call keeps separate shapes from being joined to one another.
            val path = Path()
            // Example: shape(8, 18, 11, 15, 14, 18) is chunked into [8,18], [11,15] and [14,18].
            // That becomes moveTo(8,18), lineTo(11,15) and lineTo(14,18), which draws a caret. An
            // empty call leaves the path empty and draws nothing.
            values.toList().chunked(2).forEachIndexed { index, pair ->
                if (index == 0) path.moveTo(pair[0] * scale, pair[1] * scale)
                else path.lineTo(pair[0] * scale, pair[1] * scale)
            }
            // Without the Stroke style, drawPath would fill the polygon instead of outlining it.
            drawPath(path, color, style = Stroke(1.8f * scale))
        }

        // Only a trailing "-symbolic" is stripped, so "folder-music" and "folder-music-symbolic"
        // draw the same icon. Matching here is exact and case-sensitive. Unlisted names reach the
        // substring tests on the unstripped name, where the first match wins in order. For
        // example, "folder-home" contains "folder" before "home" is checked, so it draws a folder.
        when (name.removeSuffix("-symbolic")) {
            "emblem-favorite" -> shape(12f, 2f, 15f, 8f, 22f, 9f, 17f, 14f, 18f, 22f, 12f, 18f, 6f, 22f, 7f, 14f, 2f, 9f, 9f, 8f, 12f, 2f)
            "emote-love" -> { val p = Path(); p.moveTo(12f*scale,21f*scale); p.cubicTo(1f*scale,14f*scale,0f*scale,5f*scale,6f*scale,4f*scale); p.cubicTo(9f*scale,3f*scale,11f*scale,5f*scale,12f*scale,7f*scale); p.cubicTo(13f*scale,5f*scale,15f*scale,3f*scale,18f*scale,4f*scale); p.cubicTo(24f*scale,5f*scale,23f*scale,14f*scale,12f*scale,21f*scale); drawPath(p, color, style=Stroke(1.8f*scale)) }
            "emoji-nature" -> { shape(12f, 22f, 12f, 11f, 20f, 3f, 21f, 11f, 12f, 16f, 4f, 11f, 3f, 4f, 12f, 11f); line(12f, 16f, 18f, 8f) }
            "emoji-food" -> { line(6f, 2f, 6f, 22f); line(3f, 2f, 3f, 8f); line(9f, 2f, 9f, 8f); line(3f, 8f, 9f, 8f); shape(19f, 22f, 19f, 2f, 16f, 4f, 16f, 12f, 19f, 12f) }
            "emoji-travel" -> shape(12f, 2f, 14f, 10f, 22f, 14f, 22f, 17f, 14f, 15f, 14f, 20f, 17f, 22f, 7f, 22f, 10f, 20f, 10f, 15f, 2f, 17f, 2f, 14f, 10f, 10f, 12f, 2f)
            "system-users", "avatar-default", "face-smile" -> when (name.removeSuffix("-symbolic")) {
                "face-smile" -> {
                    // The eye dots pass scale as their radius, which is exactly one grid unit.
                    ring(12f, 12f, 9f); drawCircle(color, scale, point(8f, 9f)); drawCircle(color, scale, point(16f, 9f))
                    // Compose angles grow clockwise with y pointing down, so a sweep from 0 to 180
                    // degrees runs from three o'clock through six o'clock. This draws the lower
                    // half of the 10x7 oval at (7, 10) as the mouth.
                    drawArc(color, 0f, 180f, false, point(7f, 10f), Size(10f * scale, 7f * scale), style = Stroke(1.8f * scale))
                }
                else -> {
                    // avatar-default and system-users share this head and shoulders. The head ring
                    // sits at grid (12, 6).
                    ring(12f, 6f, 4f)
                    // The shoulders are an open polyline that rises from (4, 22) and comes back
                    // down to (20, 22), leaving the bottom edge undrawn.
                    shape(4f, 22f, 4f, 17f, 8f, 13f, 16f, 13f, 20f, 17f, 20f, 22f)
                    // The name is stripped again here because the outer when does not keep the
                    // stripped value in a variable.
                    if (name.removeSuffix("-symbolic") == "system-users") {
                        // For system-users, two smaller heads sit at the outer columns x 3 and x
                        // 21.
                        ring(3f, 8f, 2f); ring(21f, 8f, 2f)
                        // Vertical strokes below the two side heads stand for their bodies.
                        line(1f, 14f, 1f, 21f); line(23f, 14f, 23f, 21f)
                    }
                }
            }
            "applications-engineering", "applications-utilities" -> {
                // Both names draw the same toolbox: a body box, a handle polyline on top and a lid
                // line across the body at y 13.
                box(2f, 8f, 20f, 13f); shape(8f, 8f, 8f, 3f, 16f, 3f, 16f, 8f); line(2f, 13f, 22f, 13f)
                // Only applications-utilities adds a caret inside the lower part of the body.
                if (name.removeSuffix("-symbolic") == "applications-utilities") shape(8f, 18f, 11f, 15f, 14f, 18f)
            }
            "applications-science" -> {
                // The path runs from (8, 2) to (16, 2) and back to (14, 2), so the lip is drawn as
                // a line across the top. It then goes down the neck, out to the base corners (21,
                // 21) and (3, 21), and up to (10, 2).
                shape(8f, 2f, 16f, 2f, 14f, 2f, 14f, 9f, 21f, 21f, 3f, 21f, 10f, 9f, 10f, 2f)
                // A horizontal line across the flask body at y 16.
                line(6f, 16f, 18f, 16f)
            }
            "applications-graphics", "x-office-drawing" -> {
                // The pencil outline is closed by repeating (3, 21), and the short diagonal from
                // (15, 6) to (18, 9) crosses the pencil near its upper end.
                shape(3f, 21f, 7f, 20f, 21f, 6f, 18f, 3f, 4f, 17f, 3f, 21f); line(15f, 6f, 18f, 9f)
            }
            "folder-documents", "accessories-text-editor", "x-office-presentation", "x-office-spreadsheet" -> {
                // The first polyline is the page outline, which starts and ends at (4, 22) and
                // cuts off the top-right corner. The second draws the folded flap at that corner.
                shape(4f, 22f, 4f, 2f, 15f, 2f, 20f, 7f, 20f, 22f, 4f, 22f); shape(15f, 2f, 15f, 7f, 20f, 7f)
                // The inner marks depend on the type. folder-documents and accessories-text-editor
                // fall to else and get two text lines.
                when (name.removeSuffix("-symbolic")) {
                    "x-office-spreadsheet" -> { box(7f, 11f, 10f, 8f); line(12f, 11f, 12f, 19f); line(7f, 15f, 17f, 15f) }
                    "x-office-presentation" -> shape(7f, 18f, 10f, 14f, 13f, 16f, 17f, 10f)
                    else -> { line(8f, 12f, 16f, 12f); line(8f, 17f, 16f, 17f) }
                }
            }
            "folder-download" -> { shape(12f, 2f, 12f, 16f, 7f, 11f, 12f, 16f, 17f, 11f); shape(3f, 17f, 3f, 22f, 21f, 22f, 21f, 17f) }
            "folder-music" -> { shape(9f, 18f, 9f, 4f, 21f, 2f, 21f, 16f); line(9f, 8f, 21f, 6f); ring(6f, 18f, 3f); ring(18f, 16f, 3f) }
            "folder-pictures" -> { box(2f, 3f, 20f, 18f); ring(7f, 8f, 2f); shape(3f, 20f, 10f, 13f, 14f, 17f, 18f, 11f, 21f, 15f) }
            "folder-videos" -> { box(2f, 3f, 20f, 18f); shape(9f, 7f, 17f, 12f, 9f, 17f, 9f, 7f) }
            "computer", "phone", "tablet", "tv" -> when (name.removeSuffix("-symbolic")) {
                "phone", "tablet" -> { val inset = if (name.removeSuffix("-symbolic") == "phone") 6f else 3f; box(inset, 2f, 24f - inset * 2, 20f); line(10f, 19f, 14f, 19f) }
                else -> { box(2f, 4f, 20f, 14f); line(12f, 18f, 12f, 22f); line(7f, 22f, 17f, 22f); if (name.removeSuffix("-symbolic") == "tv") shape(7f, 1f, 12f, 4f, 17f, 1f) }
            }
            "printer" -> { box(2f, 7f, 20f, 11f); box(6f, 2f, 12f, 5f); box(6f, 14f, 12f, 8f); line(16f, 10f, 19f, 10f) }
            "camera-photo" -> { box(2f, 6f, 20f, 16f); shape(6f, 6f, 8f, 2f, 16f, 2f, 18f, 6f); ring(12f, 14f, 5f) }
            "camera-video" -> { box(2f, 6f, 13f, 13f); shape(15f, 10f, 22f, 6f, 22f, 20f, 15f, 16f) }
            "audio-input-microphone" -> { box(8f, 2f, 8f, 13f); shape(4f, 10f, 4f, 14f, 8f, 18f, 16f, 18f, 20f, 14f, 20f, 10f); line(12f, 18f, 12f, 22f); line(8f, 22f, 16f, 22f) }
            "audio-headphones" -> { drawArc(color, 180f, 180f, false, point(3f, 2f), Size(18f * scale, 20f * scale), style = Stroke(1.8f * scale)); box(3f, 12f, 4f, 10f); box(17f, 12f, 4f, 10f) }
            "audio-speakers", "drive-harddisk" -> { box(4f, 2f, 16f, 20f); ring(12f, 15f, 4f); ring(12f, 6f, 1.5f); if (name.removeSuffix("-symbolic") == "drive-harddisk") line(12f, 15f, 17f, 11f) }
            "alarm", "preferences-system-time", "appointment-soon" -> { ring(12f, 13f, 8f); shape(12f, 7f, 12f, 13f, 16f, 15f); if (name.removeSuffix("-symbolic") == "alarm") { line(3f, 5f, 7f, 2f); line(17f, 2f, 21f, 5f); line(6f, 20f, 4f, 23f); line(18f, 20f, 20f, 23f) } else if (name.removeSuffix("-symbolic") == "appointment-soon") line(2f, 3f, 22f, 3f) }
            "find-location" -> { ring(12f, 12f, 6f); line(12f, 1f, 12f, 7f); line(12f, 17f, 12f, 23f); line(1f, 12f, 7f, 12f); line(17f, 12f, 23f, 12f) }
            "weather-clear" -> { ring(12f, 12f, 5f); for (i in listOf(listOf(12f,1f,12f,4f),listOf(12f,20f,12f,23f),listOf(1f,12f,4f,12f),listOf(20f,12f,23f,12f),listOf(4f,4f,6f,6f),listOf(18f,18f,20f,20f),listOf(4f,20f,6f,18f),listOf(18f,6f,20f,4f))) line(i[0],i[1],i[2],i[3]) }
            "weather-clear-night" -> { val p = Path(); p.moveTo(18f*scale,3f*scale); p.cubicTo(2f*scale,-1f*scale,0f*scale,20f*scale,14f*scale,22f*scale); p.cubicTo(21f*scale,22f*scale,23f*scale,16f*scale,22f*scale,12f*scale); p.cubicTo(12f*scale,19f*scale,10f*scale,7f*scale,18f*scale,3f*scale); drawPath(p, color, style=Stroke(1.8f*scale)) }
            "weather-showers", "weather-snow" -> { drawArc(color, 180f, 180f, false, point(3f, 4f), Size(18f * scale, 15f * scale), style = Stroke(1.8f * scale)); line(3f, 12f, 21f, 12f); listOf(5f, 12f, 19f).forEach { x -> line(x, 17f, x - 1f, 22f); if (name.removeSuffix("-symbolic") == "weather-snow") line(x - 2f, 19f, x + 2f, 19f) } }
            "mail-unread" -> { box(2f, 4f, 20f, 16f); shape(2f, 4f, 12f, 13f, 22f, 4f) }
            "chat-message-new" -> shape(2f, 3f, 22f, 3f, 22f, 17f, 8f, 17f, 2f, 22f, 2f, 3f)
            "web-browser" -> { ring(12f, 12f, 10f); drawOval(color, point(8f, 2f), Size(8f * scale, 20f * scale), style = Stroke(1.8f * scale)); line(2f, 12f, 22f, 12f) }
            "network-workgroup" -> { box(8f, 2f, 8f, 5f); shape(12f, 7f, 12f, 12f, 4f, 12f, 4f, 17f); shape(12f, 12f, 20f, 12f, 20f, 17f); box(1f, 17f, 6f, 5f); box(9f, 17f, 6f, 5f); box(17f, 17f, 6f, 5f) }
            "network-wireless" -> { listOf(7f, 13f, 19f).forEach { s -> drawArc(color, 220f, 100f, false, point(12f - s / 2, 22f - s), Size(s * scale, s * scale), style = Stroke(1.8f * scale)) }; drawCircle(color, scale, point(12f, 20f)) }
            "security-high" -> { shape(12f, 2f, 22f, 6f, 20f, 16f, 12f, 22f, 4f, 16f, 2f, 6f, 12f, 2f); shape(7f, 12f, 11f, 16f, 17f, 9f) }
            "changes-prevent" -> { box(3f, 10f, 18f, 12f); drawArc(color, 180f, 180f, false, point(7f, 1f), Size(10f * scale, 18f * scale), style = Stroke(1.8f * scale)); line(12f, 15f, 12f, 18f) }
            "system-shutdown" -> { drawArc(color, -55f, 290f, false, point(3f, 3f), Size(18f * scale, 18f * scale), style = Stroke(1.8f * scale)); line(12f, 1f, 12f, 12f) }
            "battery" -> { box(2f, 6f, 18f, 12f); line(22f, 10f, 22f, 14f); line(6f, 10f, 6f, 14f); line(10f, 10f, 10f, 14f); line(14f, 10f, 14f, 14f) }
            "bluetooth" -> shape(5f, 6f, 18f, 17f, 12f, 22f, 12f, 2f, 18f, 7f, 5f, 18f)
            "utilities-terminal" -> { box(2f, 4f, 20f, 16f); shape(6f, 8f, 10f, 12f, 6f, 16f); line(13f, 16f, 18f, 16f) }
            "accessories-calculator" -> { box(4f, 2f, 16f, 20f); box(7f, 5f, 10f, 4f); listOf(8f,16f).forEach { x -> listOf(13f,18f).forEach { y -> drawCircle(color,scale,point(x,y)) } } }
            "accessories-dictionary", "x-office-address-book", "user-bookmarks" -> { box(4f, 2f, 16f, 20f); line(7f, 2f, 7f, 22f); when(name.removeSuffix("-symbolic")) { "user-bookmarks" -> shape(11f,2f,11f,13f,14f,10f,17f,13f,17f,2f); "x-office-address-book" -> { ring(13f,9f,2f); shape(9f,18f,9f,15f,17f,15f,17f,18f) }; else -> { line(10f,8f,17f,8f); line(10f,13f,17f,13f) } } }
            else -> when {
                "calendar" in name -> { drawRoundRect(color, point(3f,4f), Size(18f*scale,18f*scale), CornerRadius(2f*scale), style=Stroke(1.8f*scale)); line(3f,9f,21f,9f); line(8f,1f,8f,6f); line(16f,1f,16f,6f); listOf(7f,12f,17f).forEach{x->listOf(13f,18f).forEach{y->drawCircle(color,1f*scale,point(x,y))}} }
                "important" in name -> { line(5f,2f,5f,22f); val p=Path(); p.moveTo(5f*scale,3f*scale); p.lineTo(21f*scale,3f*scale); p.lineTo(17f*scale,8f*scale); p.lineTo(21f*scale,13f*scale); p.lineTo(5f*scale,13f*scale); p.close(); drawPath(p,color) }
                "activities" in name -> { drawCircle(color,2.2f*scale,point(14f,4f)); line(12f,8f,10f,14f); line(12f,8f,16f,11f); line(16f,11f,20f,10f); line(12f,8f,7f,10f); line(7f,10f,5f,14f); line(10f,14f,16f,17f); line(16f,17f,14f,22f); line(10f,14f,7f,19f); line(7f,19f,3f,20f) }
                "games" in name || "gaming" in name -> { drawRoundRect(color,point(2f,6f),Size(20f*scale,13f*scale),CornerRadius(4f*scale),style=Stroke(1.8f*scale)); line(7f,10f,7f,15f); line(4.5f,12.5f,9.5f,12.5f); drawCircle(color,1.2f*scale,point(16f,11f)); drawCircle(color,1.2f*scale,point(19f,14f)) }
                "folder" in name -> { val p=Path(); p.moveTo(2f*scale,6f*scale); p.lineTo(10f*scale,6f*scale); p.lineTo(12f*scale,9f*scale); p.lineTo(22f*scale,9f*scale); p.lineTo(22f*scale,21f*scale); p.lineTo(2f*scale,21f*scale); p.close(); drawPath(p,color,style=Stroke(1.8f*scale)) }
                "home" in name -> { val p=Path(); p.moveTo(2f*scale,11f*scale); p.lineTo(12f*scale,2f*scale); p.lineTo(22f*scale,11f*scale); p.moveTo(5f*scale,10f*scale); p.lineTo(5f*scale,22f*scale); p.lineTo(19f*scale,22f*scale); p.lineTo(19f*scale,10f*scale); drawPath(p,color,style=Stroke(1.8f*scale)) }
                "package" in name || "food" in name -> { drawRoundRect(color,point(4f,8f),Size(16f*scale,14f*scale),CornerRadius(2f*scale),style=Stroke(1.8f*scale)); drawArc(color,180f,180f,false,point(8f,2f),Size(8f*scale,10f*scale),style=Stroke(1.8f*scale)) }
                else -> listOf(5f,12f,19f).forEach { y -> drawCircle(color,1.3f*scale,point(3f,y)); line(8f,y,22f,y) }
            }
        }
    }
}
