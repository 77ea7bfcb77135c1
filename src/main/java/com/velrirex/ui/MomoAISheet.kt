/*
 * Shows a bottom-sheet chat assistant that answers questions about the current page with a local
 * model, and adds quick page actions, a choice of search mode, voice dictation and read-aloud.
 * MomoAISheet keeps its state in remembered MutableState holders and passes those holders to
 * top-level functions, so the functions and the UI read and write the same values. A question goes
 * through executeQuery. If the calendar engine can answer, the reply is added at once. Otherwise
 * executeQuery appends a user message and a placeholder, may run a web search, streams model
 * tokens into that placeholder and finally replaces it with the formatted reply. Dictation runs
 * through a permission check and an optional notice dialog before speechManager writes the
 * transcript into the question field, and both speech engines are released when the sheet leaves
 * composition.
 */
package com.velrirex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Spellcheck
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.velrirex.features.ai.AIModelState
import com.velrirex.features.ai.GenerationResult
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoAIModel
import com.velrirex.features.ai.MomoAIPromptBuilder
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTimeEngine
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.MomoWebSearchEngine
import com.velrirex.features.ai.SpeechEngineInfo
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.features.ai.TtsPlaybackState
import com.velrirex.features.ai.WebCitation
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy
import com.velrirex.ui.theme.MomoSurface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole assistant. currentPageTitle feeds only the summary prompt, and currentPageText
 * feeds all four quick-action prompts. onOpenUrl is handed to every citation card. onDismiss is
 * called only after dictation and read-aloud have been stopped. A non-blank initialPrompt is sent
 * automatically once the model reports READY.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoAISheet(
    aiManager: MomoAIManager,
    currentPageTitle: String,
    currentPageText: String,
    initialPrompt: String? = null,
    onOpenUrl: ((String) -> Unit)? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height resting
    // point in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Utilisation de remember(initialPrompt) pour mettre à jour le texte si un nouveau prompt est fourni
    val userQuestion = remember(initialPrompt) { mutableStateOf(initialPrompt ?: "") }
    // Held as a MutableState object rather than a delegated var so the holder itself can be handed
    // to executeQuery. isGenerating and currentMode are held the same way for the same reason, and
    // so are the states handed to the model card, the input row and the voice helpers.
    val chatHistory = remember { mutableStateOf(emptyList<AIChatMessage>()) }
    // This is a copy taken from aiManager, not an observed value. The import writes the picked
    // file under this model's name.
    val selectedModel = remember { mutableStateOf(aiManager.selectedModel) }
    // A snapshot of aiManager.state that the sheet rewrites itself, for example right after the
    // install check below. The initial-prompt effect is keyed on it, so a move to READY is what
    // lets a pending initialPrompt run.
    val modelState = remember { mutableStateOf(aiManager.state) }
    // True from the moment executeQuery starts a model run until its coroutine records the result,
    // or until the stop button clears it. executeQuery returns at once while it is true, so two
    // runs never overlap through that function.
    val isGenerating = remember { mutableStateOf(false) }
    // null means there is no message to show. The file picker's name checks put an error text here
    // before any import is attempted.
    val importStatusMessage = remember { mutableStateOf<String?>(null) }
    // The mode starts at AUTOMATIQUE. In that mode executeQuery asks the web search engine, per
    // question, whether a search is needed.
    val currentMode = remember { mutableStateOf(MomoAIMode.AUTOMATIQUE) }

    // ── Speech recognition & text-to-speech ──
    val speechEngineInfo = remember { MomoSpeechManager.getEngineInfo(context) }
    // The holder is what the input row receives, and speechState below delegates to the same
    // state. So a write made by the manager's callback is seen both by the banner here and by the
    // input row.
    val speechStateHolder = remember { mutableStateOf(SpeechRecognitionState.IDLE) }
    var speechState by speechStateHolder
    var speechRms by remember { mutableFloatStateOf(0f) } // live sound level reported while listening
    // Consent is only remembered composition state. It lasts while the sheet stays open, and the
    // notice dialog is shown again the next time the sheet is composed from scratch.
    val voiceNoticeDialogVisible = remember { mutableStateOf(false) }
    val voiceConsentGranted = remember { mutableStateOf(false) }

    // Partial and final transcripts both overwrite the whole question field. A dictation therefore
    // replaces anything typed before it, and the final result replaces the last partial one.
    // Recognition errors are shown as short toasts with the manager's own text.
    val speechManager = remember {
        MomoSpeechManager(context).apply {
            onStateChanged = { state -> speechState = state }
            onPartialResult = { partial -> userQuestion.value = partial }
            onFinalResult = { final -> userQuestion.value = final }
            onError = { error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show() }
            onRmsChanged = { rms -> speechRms = rms }
        }
    }

    val ttsManager = remember { MomoTtsManager(context) }
    // Holds the id of the message currently being read aloud, or null. The TTS callback installed
    // in createTtsDisposableEffect writes it, and each bubble compares it with its own msg.id to
    // switch its button between Lire and Arrêter.
    val speakingMessageId = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once each time the sheet enters composition. It installs the TTS
    // callback, and on disposal it destroys both the speech and the TTS engine.
    DisposableEffect(Unit) {
        createTtsDisposableEffect(ttsManager, speakingMessageId, speechManager, this)
    }

    // Demande de la permission micro pour la saisie orale.
    // La saisie texte reste possible même si la permission est refusée.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            // Consent is checked again there because the permission prompt can come before the
            // notice dialog has ever been accepted.
            onAudioPermissionResult(speechEngineInfo, speechManager, context, voiceConsentGranted, voiceNoticeDialogVisible, granted)
        }
    )

    // getRamInfo is called only once and remembered; only its first element is used, as the total
    // RAM in megabytes. isRamOk, by contrast, is recomputed on every recomposition for whichever
    // model is selected at that moment.
    val ramInfo = remember { aiManager.getRamInfo() }
    val totalRamMb = ramInfo.first
    val isRamOk = aiManager.isRamSufficient(selectedModel.value)

    // Restore the model state if it is already installed
    LaunchedEffect(Unit) {
        // The check runs before the state is copied, so a model installed in an earlier session
        // shows as ready without a new import. The copy is also what wakes the initial-prompt
        // effect below.
        aiManager.checkInstalledState()
        modelState.value = aiManager.state
    }

    // Automatically run initial prompt if available
    LaunchedEffect(initialPrompt, modelState.value) {
        // All four conditions must hold. For example, if the sheet opens with a prompt while the
        // model is still being checked, this first pass does nothing. When the install check
        // writes READY, the key changes and the prompt is sent. Once the conversation has any
        // message, the prompt is never sent again.
        if (!initialPrompt.isNullOrBlank() && modelState.value == AIModelState.READY && chatHistory.value.isEmpty() && !isGenerating.value) {
            val freshQuestion = initialPrompt.trim()
            userQuestion.value = ""
            // The chat prompt is passed as customPrompt. As a result executeQuery skips the web
            // search for this question even in INTERNET mode, while the calendar engine still sees
            // the raw question first.
            val prompt = MomoAIPromptBuilder.buildChatPrompt(emptyList(), freshQuestion)
            executeQuery(
                speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context, currentMode, aiManager,
                freshQuestion, prompt, freshQuestion
            )
        }
    }

    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The file name is the provider's display name; without one it comes from the text
                // after the last "/" in the URI's last path segment. For example,
                // "primary:Download/model.gguf" gives "model.gguf". With no segment it falls back
                // to "modele-local.gguf".
                val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                val fileName = displayName ?: uri.lastPathSegment?.split("/")?.lastOrNull() ?: "modele-local.gguf"
                // The extension check is case-sensitive, so a name such as "model.GGUF" is refused
                // here. The next branch, by contrast, matches its text in any case.
                if (!fileName.endsWith(".gguf")) {
                    importStatusMessage.value = "Erreur : seuls les fichiers au format .gguf sont pris en charge par moteur GGUF."
                } else if (fileName.contains("critical_error", true)) {
                    importStatusMessage.value = "Erreur : fichier de modèle corrompu."
                } else {
                    // The import coroutine belongs to the sheet's composition scope. If the sheet
                    // is dismissed mid-import, it is cancelled along with the scope.
                    importModelFile(coroutineScope, aiManager, importStatusMessage, context, uri, selectedModel, modelState)
                }
            }
        }
    )

    // A swipe or an outside tap follows the same order as the close button: stop listening, stop
    // any speech output, then call onDismiss.
    ModalBottomSheet(
        onDismissRequest = {
            speechManager.stopListening()
            ttsManager.stop()
            onDismiss()
        },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White
    ) {
        // The sheet's body takes 92 % of the available height. The scrolling area below takes the
        // leftover weight, which keeps the dictation banner and the input bar pinned under it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .navigationBarsPadding()
        ) {
        // ── Contenu scrollable (header, chips, modes, historique) ──────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 0.dp)
        ) {
            // ── En-tête Premium ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(MomoBlue.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = "MOMO AI",
                        modifier = Modifier.size(20.dp),
                        tint = MomoBlue
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "MOMO AI",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = MomoNavy
                    )
                    Text(
                        text = "100 % Local • Zéro abonnement • Zéro cloud",
                        fontSize = 11.sp,
                        color = MomoMuted
                    )
                }
                // Same teardown order as onDismissRequest above, so closing by button or by swipe
                // leaves both engines stopped.
                IconButton(onClick = {
                    speechManager.stopListening()
                    ttsManager.stop()
                    onDismiss()
                }) {
                    Icon(imageVector = Icons.Rounded.Close, contentDescription = null)
                }
            }

            Spacer(Modifier.height(14.dp))

            // ── Gestion et Installation du Modèle Compact ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MomoSurface),
                border = BorderStroke(1.dp, MomoLine)
            ) {
                // The card receives the holders rather than their values. It can therefore show
                // and change the model state and the import message, and start the file picker.
                MomoAISheetModelCardContent(selectedModel, totalRamMb, isRamOk, modelState, aiManager, importStatusMessage, filePickerLauncher)
            }

            Spacer(Modifier.height(14.dp))

            // ── Actions Rapides ──
            Text(
                text = "Actions rapides sur la page actuelle",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = MomoInk
            )
            Spacer(Modifier.height(8.dp))

            // Read once here and shared by the copy buttons and the citation cards below.
            val clipboardManager = LocalClipboardManager.current
            val chatScrollState = rememberScrollState()

            // Keyed on the message count and the generating flag, not on message text. The list
            // scrolls to the bottom when a message is added or a run starts or ends, but not on
            // each streamed token, because streaming replaces a message without changing the
            // count.
            LaunchedEffect(chatHistory.value.size, isGenerating.value) {
                chatScrollState.animateScrollTo(chatScrollState.maxValue)
            }
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each quick action passes a ready-made prompt as customPrompt and a short French
                // label as the visible user message, with no rawQuestion. The label is therefore
                // what the calendar engine and the search decision see, and no web search runs
                // because customPrompt is set.
                ActionChip(
                    icon = Icons.Rounded.Summarize,
                    label = "Résumer",
                    onClick = {
                        val prompt = MomoAIPromptBuilder.buildSummarizePrompt(currentPageTitle, currentPageText)
                        executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context,
                            currentMode, aiManager,
                            "Résumer cette page", prompt
                        )
                    }
                )
                ActionChip(
                    icon = Icons.Rounded.Translate,
                    label = "Traduire",
                    onClick = {
                        val prompt = MomoAIPromptBuilder.buildTranslatePrompt(currentPageText, "Français")
                        executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context,
                            currentMode, aiManager,
                            "Traduire en français", prompt
                        )
                    }
                )
                ActionChip(
                    icon = Icons.Rounded.Lightbulb,
                    label = "Expliquer",
                    onClick = {
                        val prompt = MomoAIPromptBuilder.buildExplainPrompt(currentPageText)
                        executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context,
                            currentMode, aiManager,
                            "Expliquer ce sujet", prompt
                        )
                    }
                )
                ActionChip(
                    icon = Icons.Rounded.Spellcheck,
                    label = "Corriger",
                    onClick = {
                        val prompt = MomoAIPromptBuilder.buildGrammarPrompt(currentPageText)
                        executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context,
                            currentMode, aiManager,
                            "Corriger le texte", prompt
                        )
                    }
                )
            }

            Spacer(Modifier.height(14.dp))

            // ── Sélecteur des Modes Locaux ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Mode de recherche",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = MomoInk
                )
                // Shows the description of the selected mode, cut to one line with an ellipsis
                // when it is too long.
                Text(
                    text = currentMode.value.description,
                    fontSize = 10.sp,
                    color = MomoMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(6.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One equal-width chip is drawn for each MomoAIMode constant. A tap only stores
                // the mode, which executeQuery reads when the next query runs.
                MomoAIMode.values().forEach { mode ->
                    val isSelected = currentMode.value == mode
                    Surface(
                        onClick = { currentMode.value = mode },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) MomoBlue else MomoSurface,
                        border = BorderStroke(1.dp, if (isSelected) MomoBlue else MomoLine)
                    ) {
                        Text(
                            text = mode.label,
                            modifier = Modifier.padding(vertical = 6.dp),
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                            color = if (isSelected) Color.White else MomoInk,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // ── Historique Conversation ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Conversation & Questions",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = MomoInk
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isGenerating.value) {
                        // Shown only while a run is in progress. Clearing isGenerating here
                        // switches the header at once, without waiting for executeQuery's
                        // coroutine, which sets the flag to false again when its result arrives.
                        TextButton(
                            onClick = {
                                aiManager.stopQuery()
                                isGenerating.value = false
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFD32F2F))
                        ) {
                            Text("Arrêter", fontSize = 11.sp)
                        }
                    } else if (chatHistory.value.isNotEmpty()) {
                        // Clearing is only offered when nothing is generating. It empties the
                        // history and stops any read-aloud still playing from a removed message.
                        TextButton(
                            onClick = {
                                chatHistory.value = emptyList()
                                ttsManager.stop()
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = MomoBlue)
                        ) {
                            Text("Effacer", fontSize = 11.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // ── Conversion en bulles utilisateur + Markdown interactif ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MomoSurface)
                    .padding(12.dp)
                    .verticalScroll(chatScrollState)
            ) {
                // With no messages, a hint fills the box, and the box's minimum height of 120 dp
                // keeps it visible.
                if (chatHistory.value.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "Posez une question à l'écrit ou à l'oral avec le micro, sur le calendrier ou le web.",
                            fontSize = 12.sp,
                            color = MomoMuted,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Messages are drawn in list order. Role "user" is right-aligned in a filled
                    // bubble, and any other role is left-aligned and rendered as markdown.
                    chatHistory.value.forEach { msg ->
                        val isUser = msg.role == "user"
                        // True only while the TTS callback reports this message's id as playing.
                        val isThisSpeaking = speakingMessageId.value == msg.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        if (isUser) MomoBlue else Color.White
                                    )
                                    .border(
                                        1.dp,
                                        if (isUser) Color.Transparent else MomoLine,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Column {
                                    if (isUser) {
                                        Text(text = msg.text, fontSize = 13.sp, color = Color.White)
                                    } else {
                                        // ── Rendu Markdown Sélectionnable ──
                                        SelectionContainer {
                                            // Assistant text can be selected, while user bubbles
                                            // are plain, non-selectable text.
                                            RenderSimpleMarkdown(text = msg.text, fontSize = 13.sp)
                                        }

                                        // ── Cartes cliquables des Citations Web ──
                                        if (msg.citations.isNotEmpty()) {
                                            Spacer(Modifier.height(8.dp))
                                            Text(
                                                text = "Sources trouvées :",
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold,
                                                color = MomoNavy
                                            )
                                            Spacer(Modifier.height(4.dp))
                                            // Each card gets the URL handler, the clipboard and
                                            // the context; what a tap does is decided inside
                                            // WebCitationCard.
                                            msg.citations.forEach { citation ->
                                                Surface(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 3.dp),
                                                    shape = RoundedCornerShape(8.dp),
                                                    color = MomoSurface,
                                                    border = BorderStroke(1.dp, MomoLine)
                                                ) {
                                                    WebCitationCard(citation, onOpenUrl, clipboardManager, context)
                                                }
                                            }
                                        }

                                        // The read and copy row is hidden while the text is
                                        // exactly "Réflexion en cours…" or begins with "Recherche
                                        // web". These match the first two placeholders
                                        // executeQuery writes; the later "Génération locale en
                                        // cours…" placeholder is not matched.
                                        if (msg.text != "Réflexion en cours…" && !msg.text.startsWith("Recherche web")) {
                                            Spacer(Modifier.height(8.dp))
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.End,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // ── Bouton Lire à voix haute ──
                                                Surface(
                                                    onClick = {
                                                        if (isThisSpeaking) {
                                                            // Tapping the message being read stops playback.
                                                            // Tapping any other message starts it, passing
                                                            // msg.id with the text so that the state callback
                                                            // can mark the right bubble.
                                                            ttsManager.stop()
                                                        } else {
                                                            ttsManager.speak(msg.id, msg.text)
                                                        }
                                                    },
                                                    shape = RoundedCornerShape(6.dp),
                                                    color = if (isThisSpeaking) MomoBlue.copy(alpha = 0.12f) else MomoSurface,
                                                    border = BorderStroke(1.dp, if (isThisSpeaking) MomoBlue else MomoLine)
                                                ) {
                                                    Text(
                                                        text = if (isThisSpeaking) "Arrêter" else "Lire",
                                                        fontSize = 9.sp,
                                                        color = if (isThisSpeaking) MomoBlue else MomoMuted,
                                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                                    )
                                                }
                                                // Copy puts the full stored text on the clipboard.
                                                // For an assistant reply that includes any offline
                                                // note, source list and speed line appended by
                                                // executeQuery.
                                                Spacer(Modifier.width(8.dp))
                                                // ── Bouton Copier ──
                                                Surface(
                                                    onClick = {
                                                        clipboardManager.setText(AnnotatedString(msg.text))
                                                        Toast.makeText(context, "Réponse copiée", Toast.LENGTH_SHORT).show()
                                                    },
                                                    shape = RoundedCornerShape(6.dp),
                                                    color = MomoSurface,
                                                    border = BorderStroke(1.dp, MomoLine)
                                                ) {
                                                    Text(
                                                        "Copier",
                                                        fontSize = 9.sp,
                                                        color = MomoMuted,
                                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } // fin Column scrollable

        // ── Indicateurs de reconnaissance vocale (LISTENING / PROCESSING) ──────
        AnimatedVisibility(
            visible = speechState == SpeechRecognitionState.LISTENING ||
                speechState == SpeechRecognitionState.PROCESSING,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // dotCount cycles 1, 2, 3, 1 every 480 ms while listening or processing, so the label
            // reads "Je vous écoute." then ".." then "...". The loop restarts whenever the state
            // changes and ends once the state leaves both values.
            var dotCount by remember { mutableIntStateOf(1) }
            LaunchedEffect(speechState) {
                while (speechState == SpeechRecognitionState.LISTENING ||
                    speechState == SpeechRecognitionState.PROCESSING
                ) {
                    delay(480)
                    dotCount = if (dotCount >= 3) 1 else dotCount + 1
                }
            }
            val dots = ".".repeat(dotCount)

            // The whole banner is a tap target that stops listening. Its colours and text switch
            // between the PROCESSING and LISTENING looks.
            Surface(
                onClick = { speechManager.stopListening() },
                color = if (speechState == SpeechRecognitionState.PROCESSING)
                    MomoBlue.copy(alpha = 0.10f) else Color(0xFFFFF1F2),
                border = BorderStroke(
                    1.dp,
                    if (speechState == SpeechRecognitionState.PROCESSING)
                        MomoBlue.copy(alpha = 0.32f) else Color(0xFFE11D48).copy(alpha = 0.32f)
                )
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (speechState == SpeechRecognitionState.PROCESSING)
                                        MomoBlue else Color(0xFFE11D48)
                                )
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = if (speechState == SpeechRecognitionState.PROCESSING)
                                "Traitement en cours$dots"
                            else
                                "Je vous écoute$dots",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (speechState == SpeechRecognitionState.PROCESSING)
                                MomoBlue else Color(0xFFBE123C)
                        )
                    }
                    Text(
                        text = "TAP POUR ARRÊTER",
                        fontSize = 8.sp,
                        color = if (speechState == SpeechRecognitionState.PROCESSING)
                            MomoBlue.copy(alpha = 0.85f) else Color(0xFFE11D48),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // ── Barre de Saisie Utilisateur Flottante (fixe, hors scroll) ──────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding(),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            // Microphone button, question field (sent with the keyboard or the send button) and
            // send button.
            MomoAISheetInputRow(
                speechManager, context, audioPermissionLauncher, focusRequester, keyboardController, userQuestion,
                ttsManager, coroutineScope, aiManager, speechStateHolder, speechEngineInfo, voiceConsentGranted,
                voiceNoticeDialogVisible, isGenerating, chatHistory, currentMode
            )()
        }

        } // fin Column extérieure
    } // fin ModalBottomSheet

    // ── Avertissement avant la première dictée vocale ──
    if (voiceNoticeDialogVisible.value) {
        // Confirming records consent and starts listening right away, so the user does not need to
        // tap the microphone a second time. Cancelling, or tapping outside, only hides the dialog
        // and leaves consent false, so the next microphone tap shows it again.
        AlertDialog(
            onDismissRequest = { voiceNoticeDialogVisible.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        voiceNoticeDialogVisible.value = false
                        voiceConsentGranted.value = true
                        speechManager.startListening()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)
                ) {
                    Text("Activer le micro")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { voiceNoticeDialogVisible.value = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Saisie vocale") },
            text = { Text("Votre question sera dictée au micro puis transcrite dans le champ de saisie.") }
        )
    }
}

/**
 * These getters and setters only read or write .value on the holder passed in. Code outside
 * MomoAISheet can use them to work on the exact state the sheet renders.
 */
internal fun getUserQuestion(userQuestion: MutableState<String>): String = userQuestion.value

internal fun setUserQuestion(userQuestion: MutableState<String>, value: String) {
    userQuestion.value = value
}

internal fun getChatHistory(chatHistory: MutableState<List<AIChatMessage>>): List<AIChatMessage> = chatHistory.value

internal fun setChatHistory(chatHistory: MutableState<List<AIChatMessage>>, value: List<AIChatMessage>) {
    chatHistory.value = value
}

internal fun getSelectedModel(selectedModel: MutableState<MomoAIModel>): MomoAIModel = selectedModel.value

private fun setSelectedModel(selectedModel: MutableState<MomoAIModel>, value: MomoAIModel) {
    selectedModel.value = value
}

internal fun getModelState(modelState: MutableState<AIModelState>): AIModelState = modelState.value

internal fun setModelState(modelState: MutableState<AIModelState>, value: AIModelState) {
    modelState.value = value
}

internal fun getIsGenerating(isGenerating: MutableState<Boolean>): Boolean = isGenerating.value

internal fun getImportStatusMessage(importStatusMessage: MutableState<String?>): String? = importStatusMessage.value

internal fun setImportStatusMessage(importStatusMessage: MutableState<String?>, value: String?) {
    importStatusMessage.value = value
}

private fun setCurrentMode(currentMode: MutableState<MomoAIMode>, value: MomoAIMode) {
    currentMode.value = value
}

internal fun getSpeechState(speechState: MutableState<SpeechRecognitionState>): SpeechRecognitionState = speechState.value

private fun setSpeechState(speechState: MutableState<SpeechRecognitionState>, value: SpeechRecognitionState) {
    speechState.value = value
}

private fun getSpeechRms(speechRms: MutableFloatState): Float = speechRms.floatValue

private fun setSpeechRms(speechRms: MutableFloatState, value: Float) {
    speechRms.floatValue = value
}

private fun getVoiceNoticeDialogVisible(voiceNoticeDialogVisible: MutableState<Boolean>): Boolean = voiceNoticeDialogVisible.value

private fun setVoiceNoticeDialogVisible(voiceNoticeDialogVisible: MutableState<Boolean>, value: Boolean) {
    voiceNoticeDialogVisible.value = value
}

private fun getVoiceConsentGranted(voiceConsentGranted: MutableState<Boolean>): Boolean = voiceConsentGranted.value

private fun setVoiceConsentGranted(voiceConsentGranted: MutableState<Boolean>, value: Boolean) {
    voiceConsentGranted.value = value
}

private fun getSpeakingMessageId(speakingMessageId: MutableState<String?>): String? = speakingMessageId.value

private fun setSpeakingMessageId(speakingMessageId: MutableState<String?>, value: String?) {
    speakingMessageId.value = value
}

/**
 * Maps every TTS state change to speakingMessageId: PLAYING stores the utterance id and any other
 * state stores null, so at most one bubble shows Arrêter. The returned disposal result is what
 * DisposableEffect runs when the sheet leaves composition, releasing both engines.
 */
private fun createTtsDisposableEffect(
    ttsManager: MomoTtsManager,
    speakingMessageId: MutableState<String?>,
    speechManager: MomoSpeechManager,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    ttsManager.onStateChanged = { state, utteranceId ->
        setSpeakingMessageId(speakingMessageId, if (state == TtsPlaybackState.PLAYING) utteranceId else null)
    }
    // Release the speech and TTS engines when the sheet leaves composition
    return effectScope.onDispose {
        speechManager.destroy()
        ttsManager.destroy()
    }
}

/**
 * Continues startVoiceInput after the system permission prompt. If access is granted, it shows the
 * notice dialog or starts listening by the same rule startVoiceInput uses. If access is refused,
 * only a long toast is shown and the question field is left as it is.
 */
private fun onAudioPermissionResult(
    speechEngineInfo: SpeechEngineInfo,
    speechManager: MomoSpeechManager,
    context: Context,
    voiceConsentGranted: MutableState<Boolean>,
    voiceNoticeDialogVisible: MutableState<Boolean>,
    isGranted: Boolean,
) {
    if (isGranted) {
        if (speechEngineInfo.requiresOnlineNotice && !getVoiceConsentGranted(voiceConsentGranted)) {
            setVoiceNoticeDialogVisible(voiceNoticeDialogVisible, true)
        } else {
            speechManager.startListening()
        }
    } else {
        Toast.makeText(
            context,
            "Autorisation microphone refusée. La saisie vocale ne peut pas démarrer.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Three cases are possible. Without RECORD_AUDIO, it asks for the permission and returns, and
 * listening then starts, if at all, from onAudioPermissionResult. With the permission but an
 * engine needing the notice and no consent yet, it opens the dialog. Otherwise it starts listening
 * directly.
 */
internal fun startVoiceInput(
    context: Context,
    audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    speechEngineInfo: SpeechEngineInfo,
    speechManager: MomoSpeechManager,
    voiceConsentGranted: MutableState<Boolean>,
    voiceNoticeDialogVisible: MutableState<Boolean>,
) {
    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }

    if (speechEngineInfo.requiresOnlineNotice && !getVoiceConsentGranted(voiceConsentGranted)) {
        setVoiceNoticeDialogVisible(voiceNoticeDialogVisible, true)
    } else {
        speechManager.startListening()
    }
}

// Sends a user question to the assistant, runs the local model with optional web context,
// and writes the reply into the chat history.
internal fun executeQuery(
    speechManager: MomoSpeechManager,
    ttsManager: MomoTtsManager,
    coroutineScope: CoroutineScope,
    isGenerating: MutableState<Boolean>,
    chatHistory: MutableState<List<AIChatMessage>>,
    context: Context,
    currentMode: MutableState<MomoAIMode>,
    aiManager: MomoAIManager,
    label: String,
    customPrompt: String? = null,
    rawQuestion: String? = null
) {
    // This guard comes before the calendar check, so while a run is in progress even a question
    // the calendar engine could answer is silently ignored.
    if (isGenerating.getCurrentGenerating()) return
    // Dictation is stopped so a late transcript cannot overwrite the question field during the
    // run, and read-aloud is stopped so an older reply is not spoken over the new one.
    speechManager.stopListening()
    ttsManager.stop()

    // A typed or initial question arrives as rawQuestion. A quick action has none, so its label is
    // used instead.
    val queryToAnalyze = rawQuestion ?: label
    val deterministicResponse = MomoTimeEngine.resolveCalendarQuestion(queryToAnalyze)
    // A calendar answer skips the model, the web search and the isGenerating flag entirely. The
    // user message and the reply are appended as two successive writes to the history.
    if (deterministicResponse != null) {
        chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "user", text = label)
        chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "assistant", text = deterministicResponse)
        return
    }

    isGenerating.setIsGenerating(true)
    chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "user", text = label)
    // msgIdx is the list size after the user message is added, which is the index the placeholder
    // is about to take. For example, with 2 earlier messages the user message lands at 2, msgIdx
    // is 3 and the placeholder is appended at index 3.
    val msgIdx = chatHistory.getCurrentHistory().size
    // Identifiant unique du message de l'assistant
    val assistantMsgId = UUID.randomUUID().toString()
    // The random id lets read-aloud tell this reply apart from other messages with the same text.
    chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(id = assistantMsgId, role = "assistant", text = "Réflexion en cours…")

    // The coroutine runs in the caller's scope. If that scope is cancelled during generation,
    // withContext throws on return, so the final reply is never written and isGenerating is not
    // reset by this code.
    coroutineScope.launch {
        var activeResponsePrompt = customPrompt
        var webCitations: List<WebCitation> = emptyList()
        var offlineNotification: String? = null

        // Historique conversationnel, sans le message de l'assistant en attente
        val currentHistoryList = chatHistory.getCurrentHistory().dropLast(1).map { it.role to it.text }

        // --- Recherche Internet selon le mode ---
        var shouldSearch = false
        // LOCAL never searches and INTERNET always wants a search. AUTOMATIQUE leaves the choice
        // to the search engine's reading of the question.
        when (currentMode.getCurrentMode()) {
            MomoAIMode.LOCAL -> shouldSearch = false
            MomoAIMode.INTERNET -> shouldSearch = true
            MomoAIMode.AUTOMATIQUE -> {
                shouldSearch = MomoWebSearchEngine.requiresInternetSearch(queryToAnalyze)
            }
        }

        // A ready-made prompt wins over searching. Quick actions and the initial prompt therefore
        // never reach the network, even in INTERNET mode.
        if (shouldSearch && activeResponsePrompt == null) {
            // Mise à jour de l'UI avant l'accès réseau
            val currentList = chatHistory.getCurrentHistory().toMutableList()
            // Every later rewrite uses this same bounds check. If the history was cleared or
            // shortened meanwhile, the message is not patched, and the current list is written
            // back unchanged.
            if (msgIdx < currentList.size) {
                currentList[msgIdx] = currentList[msgIdx].copy(text = "Recherche web d'informations en cours…")
            }
            chatHistory.value = currentList

            // There are three outcomes. Offline gives a note and the local model. Citations give a
            // web-augmented prompt. A result that is neither offline nor has citations falls
            // through to the plain chat prompt with no note.
            val searchResult = MomoWebSearchEngine.searchOrFetchContext(context, queryToAnalyze, currentMode.getCurrentMode())
            if (searchResult.isOffline) {
                // Repli sur le modèle local
                offlineNotification = "ℹ️ Mode hors-ligne : recherche Internet impossible. Réponse basée sur le modèle local Qwen.\n\n"
            } else if (searchResult.citations.isNotEmpty()) {
                webCitations = searchResult.citations
                activeResponsePrompt = MomoAIPromptBuilder.buildWebAugmentedPrompt(
                    currentHistoryList,
                    queryToAnalyze,
                    searchResult.extractedContext
                )
            }
        }

        // Si aucun prompt web n'est actif, on construit le prompt de chat à partir du dialogue passé
        val finalizedPrompt = activeResponsePrompt ?: MomoAIPromptBuilder.buildChatPrompt(currentHistoryList, queryToAnalyze)
        val streamedTextBuilder = StringBuilder()
        // The offline note is seeded into the buffer, so it appears at the head of the reply
        // during streaming as well as in the final text.
        if (offlineNotification != null) {
            streamedTextBuilder.append(offlineNotification)
        }

        // Affiche le statut visuel de génération du modèle
        val postWebUiList = chatHistory.getCurrentHistory().toMutableList()
        if (msgIdx < postWebUiList.size) {
            postWebUiList[msgIdx] = postWebUiList[msgIdx].copy(
                text = "Génération locale en cours…",
                citations = webCitations
            )
        }
        chatHistory.value = postWebUiList

        // The model runs on the IO dispatcher. Each token is appended to the buffer, and the
        // message is rewritten with the whole text so far by copying the history list once per
        // token.
        val result = withContext(Dispatchers.IO) {
            // Génération locale, le texte reçu est affiché au fur et à mesure
            aiManager.query(finalizedPrompt) { token ->
                streamedTextBuilder.append(token)
                val streamingList = chatHistory.getCurrentHistory().toMutableList()
                if (msgIdx < streamingList.size) {
                    streamingList[msgIdx] = streamingList[msgIdx].copy(
                        text = streamedTextBuilder.toString(),
                        citations = webCitations
                    )
                }
                chatHistory.value = streamingList
            }
        }

        val finalReply = when (result) {
            is GenerationResult.Success -> {
                // For example, 120 tokens in 2500 ms at 48 t/s gives "⚡ 120 tokens en 2.50s (48.0
                // t/s)". String.format uses the default locale, so under a French locale the
                // separator becomes a comma ("2,50s"). The line is left out when tokensPerSecond
                // is 0 or below.
                val stats = if (result.tokensPerSecond > 0) {
                    "\n\n⚡ ${result.tokensGenerated} tokens en ${String.format("%.2f", result.durationMs / 1000.0)}s (${String.format("%.1f", result.tokensPerSecond)} t/s)"
                } else ""
                // The sources are also written into the text, one "• title (source) :" line
                // followed by an indented URL each. Copy and read-aloud therefore include them, in
                // addition to the cards built from citations.
                val citationsText = if (webCitations.isNotEmpty()) {
                    "\n\n📚 Sources consultées :\n" + webCitations.joinToString("\n") { cit ->
                        "• ${cit.title} (${cit.sourceName}) :\n  ${cit.url}"
                    }
                } else ""
                val notifPrefix = offlineNotification ?: ""
                notifPrefix + result.text + citationsText + stats
            }
            is GenerationResult.Cancelled -> {
                // A cancelled run keeps whatever text was generated and adds an interruption
                // marker; the offline note, the source list and the speed line are not added.
                // Every other result type replaces the streamed text with a fixed message built
                // from its fields.
                result.partialText + "\n\n[Génération interrompue par l'utilisateur]"
            }
            is GenerationResult.ModelNotInstalled -> {
                "[Modèle non installé] Le modèle ${result.modelName} (${result.sizeFormatted}) n'est pas encore présent. Importez votre fichier GGUF ci-dessus."
            }
            is GenerationResult.LowMemoryError -> {
                "[Mémoire insuffisante] ${result.availableMb} Mo disponibles sur ${result.requiredMb} Mo requis. Fermez d'autres applications ou réduisez la taille du modèle."
            }
            is GenerationResult.PromptTooLong -> {
                "[Passage trop long — Troncature refusée]\nLe prompt complet représente ${result.promptTokens} tokens, ce qui dépasse la limite autorisée de ${result.maxAllowedTokens} tokens pour un contexte de ${result.contextSize} tokens."
            }
            is GenerationResult.Error -> {
                "[Erreur] ${result.message}"
            }
        }

        // The final write stores the reply and the citations at msgIdx. Only after that is
        // isGenerating cleared, so a new query cannot start before the reply is in place.
        val saveList = chatHistory.getCurrentHistory().toMutableList()
        if (msgIdx < saveList.size) {
            saveList[msgIdx] = saveList[msgIdx].copy(
                text = finalReply,
                citations = webCitations
            )
        }
        chatHistory.value = saveList
        isGenerating.setIsGenerating(false)
    }
}

// --- FONCTIONS UTILITAIRES D'ACCÈS À L'ÉTAT ---

private fun MutableState<List<AIChatMessage>>.getCurrentHistory(): List<AIChatMessage> {
    return this.value
}

/**
 * These extensions only read or write .value. executeQuery re-reads the history through
 * getCurrentHistory before every rewrite, so each write starts from the latest list, including one
 * just written by a token callback.
 */
private fun MutableState<Boolean>.getCurrentGenerating(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setIsGenerating(v: Boolean) {
    this.value = v
}

private fun MutableState<MomoAIMode>.getCurrentMode(): MomoAIMode {
    return this.value
}

// Handles the result of the model file picker; a null URI means the user cancelled.
private fun importModelFile(
    coroutineScope: CoroutineScope,
    aiManager: MomoAIManager,
    importStatusMessage: MutableState<String?>,
    context: Context,
    uri: Uri?,
    selectedModel: MutableState<MomoAIModel>,
    modelState: MutableState<AIModelState>
) {
    // The import is launched in the given scope and this function returns at once. Progress and
    // errors are reported only through importStatusMessage and modelState.
    if (uri != null) {
        coroutineScope.launch {
            // The copy runs on the IO dispatcher; the status message and the model state are
            // updated with the result.
            importMomoAIModel(aiManager, importStatusMessage, context, uri, selectedModel, modelState)
        }
    }
}

/**
 * Draws one quick-action chip: a small tinted icon and a label inside a bordered, rounded surface.
 * The whole surface is the click target.
 */
@Composable
private fun ActionChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        shape = shape,
        color = MomoSurface,
        border = BorderStroke(1.dp, MomoLine),
        modifier = Modifier
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = MomoBlue)
            Spacer(modifier = Modifier.width(4.dp))
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = MomoNavy)
        }
    }
}
