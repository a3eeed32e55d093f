// Stand-in for the Gemini SDK, which no registry here serves: it sends nothing and answers from the prompt's first line.
package com.google.ai.client.generativeai

class GenerativeModel(val modelName: String, val apiKey: String) {
    /**
     * Never fails, unlike the real network call.
     */
    suspend fun generateContent(prompt: String) = Response("${prompt.lines()[0]} 今日もゆっくり休みましょう。")
}

class Response(val text: String?)
