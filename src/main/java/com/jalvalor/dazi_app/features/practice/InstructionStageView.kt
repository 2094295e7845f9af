/*
 * Renders one step of a key-instruction stage: a scrolling list of the current instruction's
 * lines, a keyboard that lights up the model's active codes, and a bottom row of step buttons.
 * Each line is parsed into key and text tokens. Highlighted characters are split out as keycaps,
 * and the remaining text is laid out one character at a time so the FlowRow can wrap it. The
 * buttons compare model.index with model.instructions.size to decide what to show. The last step
 * reports progress before it hands off to practice.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor

/// 指法说明类关卡的内容区.
/// 指示文本 + 键盘 + 底部【上一步/下一步/开始练习】.
@Composable
fun InstructionStageView(model: InstructionStageModel, compact: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 200.dp, max = 300.dp)
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When model.current is null the list is empty. The detail line is added after the
            // text lines only when it is non-null and non-empty, and it uses the same highlights.
            val current = model.current
            current?.let { cur ->
                items(cur.text) { line ->
                    InstructionLine(line, cur.highlights)
                }
                val detail = cur.detail
                if (!detail.isNullOrEmpty()) {
                    item {
                        InstructionLine(detail, cur.highlights)
                    }
                }
            }
        }

        // 键盘
        KeyboardView(
            active = model.activeCodes,
            selectHand = HandSelect.BOTH,
            modifier = Modifier.padding(top = 8.dp),
        )

        // The weighted spacer takes the leftover height, so the navigation row sits at the bottom
        // when the parent gives this column a bounded height.
        Spacer(Modifier.weight(1f))

        // 底部导航
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On the first step, a weighted Spacer stands in for the back button so the forward
            // button keeps its half of the row.
            if (model.index > 0) {
                StageNavButton(
                    title = "上一步",
                    filled = false,
                    modifier = Modifier.weight(1f),
                    onClick = { model.goPrev() },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // With three instructions, index 2 shows the start button and indexes 0 and 1 show the
            // next button.
            if (model.index == model.instructions.size - 1) {
                // Progress 100 is reported before onStartPractice runs. Either callback is skipped
                // when it is null.
                StageNavButton(
                    title = "开始练习",
                    filled = true,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        model.onProgress?.invoke(100)
                        model.onStartPractice?.invoke()
                    },
                )
            } else {
                StageNavButton(
                    title = "下一步",
                    filled = true,
                    modifier = Modifier.weight(1f),
                    onClick = { model.advance() },
                )
            }
        }
    }
}

/** 指示行 — 将普通字符 / 键 token 混排.
 * 高亮字符拆出来作为键帽显示, 其余字符逐个以等宽字体显示.
 * FlowRow(spacing:2, lineSpacing:8), 16sp monospaced, text02. */
@Composable
internal fun InstructionLine(text: String, highlights: List<String>) {
    // Key tokens from the parser pass through unchanged. Only the non-key text is checked against
    // highlights.
    val tokens = KeyboardKeys.parseKeyFormat(text)

    // 第一步:键 token 保持不变;文本段逐字符检查,高亮字符拆为独立的键 token(小写).
    val merged: MutableList<KeyboardKeys.TextToken> = mutableListOf()
    tokens.forEach { tok ->
        if (tok.isKey) {
            merged.add(tok)
        } else {
            val sb = StringBuilder()
            tok.char.forEach { ch ->
                val chStr = ch.toString()
                // A character matches as written or lowercased, so highlight "a" also catches "A".
                // The keycap built from it is always lowercase.
                val isHi = chStr in highlights || chStr.lowercase() in highlights
                if (isHi) {
                    // Pending plain text is flushed first so the original order is kept. For
                    // example, "hi a" with highlights ["a"] gives the text "hi " followed by the
                    // key "a".
                    if (sb.isNotEmpty()) {
                        merged.add(KeyboardKeys.TextToken(sb.toString(), false))
                        sb.clear()
                    }
                    merged.add(KeyboardKeys.TextToken(chStr.lowercase(), true))
                } else {
                    sb.append(ch)
                }
            }
            // Text after the last highlighted character would otherwise be lost.
            if (sb.isNotEmpty()) merged.add(KeyboardKeys.TextToken(sb.toString(), false))
        }
    }
    // 再拆一遍:非键 token 的文本字符逐个拆出(空格也作为独立可见区域)
    val pieces: MutableList<KeyboardKeys.TextToken> = mutableListOf()
    // The second pass breaks each text token into single-character tokens, spaces included. This
    // lets the FlowRow wrap between any two characters and keeps each space as its own slot.
    merged.forEach { tok ->
        if (tok.isKey) pieces.add(tok)
        else tok.char.forEach { ch -> pieces.add(KeyboardKeys.TextToken(ch.toString(), false)) }
    }

    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        pieces.forEach { tok ->
            if (tok.isKey) {
                // The keycap works out its own highlight state from the same list, so a key token
                // from the parser can also show as highlighted.
                InstructionKeycap(tok.char, highlights)
            } else {
                // 普通字符
                Box(
                    modifier = Modifier.defaultMinSize(minHeight = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tok.char,
                        color = DZ.text02,
                        fontSize = 16.sp,
                        fontFamily = monoFont,
                        lineHeight = 29.sp,
                    )
                }
            }
        }
    }
}

/** 键帽 capsule.
 * min width: 32dp (空格键 80dp), min height: 32dp.
 * corner radius: 6.
 * 普通键: gray bg (#F5F5F5), border #D0D0D0.
 * 高亮键: blue bg (#4A90E2), border #4A90E2.
 */
@Composable
private fun InstructionKeycap(key: String, highlights: List<String>) {
    // The key is checked as written and uppercased, so lowercase tokens from the merge step still
    // match uppercase highlight entries. A space key has extra highlight entries it can match.
    val isHighlighted = key in highlights ||
        key.uppercase() in highlights ||
        (key == " " && (" " in highlights || "" in highlights))
    val isSpace = key == " "

    val bg = if (isHighlighted) hexColor("#4A90E2") else hexColor("#F5F5F5")
    val borderColor = if (isHighlighted) hexColor("#4A90E2") else hexColor("#D0D0D0")
    val textColor = DZ.text02

    // The first padding sits outside the background and acts as a gap between keycaps. The last
    // padding comes after the border, so it only widens the space key's content area.
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .defaultMinSize(minWidth = if (isSpace) 80.dp else 32.dp, minHeight = 32.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .border(1.dp, borderColor, RoundedCornerShape(6.dp))
            .padding(horizontal = if (isSpace) 12.dp else 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A space keycap shows the label 空格 instead of a blank character.
        Text(
            text = if (isSpace) "空格" else key,
            color = textColor,
            fontSize = 16.sp,
            fontFamily = monoFont,
            fontWeight = FontWeight.Medium,
        )
    }
}
