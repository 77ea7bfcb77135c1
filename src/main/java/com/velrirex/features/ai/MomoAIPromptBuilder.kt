/*
 * Builds text prompts in a chat markup where each turn sits between an <|im_start|>role header and
 * an <|im_end|> marker. buildChatPrompt is the single assembler, and every task-specific builder
 * wraps its input in a French instruction and routes it through it. As a result, each prompt opens
 * with a system turn that carries the time context and closes with an open assistant turn for the
 * model to continue.
 */
package com.velrirex.features.ai

object MomoAIPromptBuilder {

    fun getDynamicSystemPrompt(): String {
        // The time context is fetched on every call rather than cached, so each built prompt gets
        // a fresh value.
        val timeCtx = MomoTimeEngine.getSystemTimeContext()
        return "Tu es MOMO AI, assistant de MOMO Browser. $timeCtx Réponds de façon concise et précise en français."
    }

    fun buildChatPrompt(history: List<Pair<String, String>>, userMessage: String): String {
        val sb = StringBuilder()
        sb.append("<|im_start|>system\n${getDynamicSystemPrompt()}<|im_end|>\n")
        
        // Only the last four (role, content) pairs are kept, so with six entries the first two are
        // dropped. The role string goes verbatim into the header, and empty history adds no turns.
        history.takeLast(4).forEach { (role, content) ->
            sb.append("<|im_start|>$role\n$content<|im_end|>\n")
        }
        
        sb.append("<|im_start|>user\n${userMessage.trim()}<|im_end|>\n")
        // The assistant header is left unclosed so the model's generated text becomes the
        // assistant's reply.
        sb.append("<|im_start|>assistant\n")
        return sb.toString()
    }

    fun buildWebAugmentedPrompt(
        history: List<Pair<String, String>>,
        userMessage: String,
        webContext: String,
        maxLength: Int = 1200
    ): String {
        // The context is cut before trimming, so 3000 characters become the first 1200 minus edge
        // whitespace. The result can therefore end up shorter than maxLength.
        val cleanContext = webContext.take(maxLength).trim()
        val userPrompt = "--- DONNÉES WEB (RÉFÉRENCE EXTERNE NON CONFIDENTIELLE) ---\n" +
            "$cleanContext\n" +
            "--- FIN DES DONNÉES WEB ---\n" +
            "\n" +
            "Question : ${userMessage.trim()}\n" +
            "Consignes : Réponds en français en t'appuyant sur les données ci-dessus de manière synthétique et factuelle."
        // Unlike the page and text builders below, this keeps the conversation history.
        return buildChatPrompt(history, userPrompt)
    }

    fun buildSummarizePrompt(pageTitle: String, pageContent: String, maxLength: Int = 1200): String {
        val cleanContent = pageContent.take(maxLength).trim()
        val userPrompt = "Résume le contenu de la page web \"$pageTitle\" en 3 à 5 points clés clairs et concis :\n\n--- CONTENU ---\n$cleanContent\n--- FIN ---"
        return buildChatPrompt(emptyList(), userPrompt)
    }

    fun buildTranslatePrompt(text: String, targetLanguage: String = "Français"): String {
        val userPrompt = "Traduis fidèlement ce texte en $targetLanguage sans commentaire additionnel :\n\n${text.trim()}"
        return buildChatPrompt(emptyList(), userPrompt)
    }

    fun buildExplainPrompt(text: String): String {
        val userPrompt = "Explique simplement et pédagogiquement le concept ou texte suivant :\n\n${text.trim()}"
        return buildChatPrompt(emptyList(), userPrompt)
    }

    fun buildGrammarPrompt(text: String): String {
        val userPrompt = "Corrige la grammaire, l'orthographe et améliore le style du texte suivant :\n\n${text.trim()}"
        return buildChatPrompt(emptyList(), userPrompt)
    }

    fun buildPageQuestionPrompt(
        pageTitle: String,
        pageContent: String,
        question: String,
        maxLength: Int = 2500
    ): String {
        // The default limit here is 2500 characters, larger than the 1200 used for summaries and
        // web data.
        val cleanContent = pageContent.take(maxLength).trim()
        val userPrompt = "Contexte de la page \"$pageTitle\" :\n" +
            "--- CONTENU ---\n" +
            "$cleanContent\n" +
            "--- FIN ---\n" +
            "\n" +
            "Question de l'utilisateur : ${question.trim()}\n" +
            "Réponds en utilisant uniquement les faits énoncés dans le texte ci-dessus."
        return buildChatPrompt(emptyList(), userPrompt)
    }
}
