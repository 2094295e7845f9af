package com.jalvalor.dazi_app.features.practice

/**
 * 返回：以当前引擎调用练习页面的关闭函数。
 */
fun closePracticeAction(engine: PracticeEngine, close: (PracticeEngine) -> Unit): () -> Unit = {
    close(engine)
}
