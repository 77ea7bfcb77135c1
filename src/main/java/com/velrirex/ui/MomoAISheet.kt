package com.velrirex.ui

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.runtime.LaunchedEffect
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
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoAIModel
import com.velrirex.features.ai.MomoAIPromptBuilder
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy
import com.velrirex.ui.theme.MomoSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Utilisation de remember(initialPrompt) pour mettre à jour le texte si un nouveau prompt est fourni
    var userQuestion by remember(initialPrompt) { mutableStateOf(initialPrompt ?: "") }
    // Held as a MutableState object rather than a delegated var so the holder itself can be handed
    // to executeQuery. isGenerating and currentMode are held the same way for the same reason.
    val chatHistory = remember { mutableStateOf(emptyList<AIChatMessage>()) }
    // This is a copy taken from aiManager, not an observed value. It changes only where this file
    // assigns it, after a successful import.
    var selectedModel by remember { mutableStateOf(aiManager.selectedModel) }
    // Also a copy. It is refreshed by hand after every checkInstalledState call, because changes
    // inside aiManager do not recompose this sheet.
    var modelState by remember { mutableStateOf(aiManager.state) }
    val isGenerating = remember { mutableStateOf(false) }
    var importStatusMessage by remember { mutableStateOf<String?>(null) }
    val currentMode = remember { mutableStateOf(MomoAIMode.AUTOMATIQUE) }

    // ── Speech recognition & text-to-speech ──
    val speechEngineInfo = remember { MomoSpeechManager.getEngineInfo(context) }
    var speechState by remember { mutableStateOf(SpeechRecognitionState.IDLE) }
    var speechRms by remember { mutableFloatStateOf(0f) } // live sound level reported while listening
    var voiceNoticeDialogVisible by remember { mutableStateOf(false) }
    // Kept only in remember, so consent lasts for this sheet's composition. The notice dialog
    // appears again before the first dictation each time the sheet is reopened.
    var voiceConsentGranted by remember { mutableStateOf(false) }

    // Created once per composition. Its callbacks write straight into this sheet's state, so
    // partial and final results overwrite whatever the user has typed in the field.
    val speechManager = remember {
        MomoSpeechManager(context).apply {
            setOnStateChanged { state -> speechState = state }
            setOnPartialResult { partial -> userQuestion = partial }
            setOnFinalResult { final -> userQuestion = final }
            setOnError { error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show() }
            setOnRmsChanged { rms -> speechRms = rms }
        }
    }

    val ttsManager = remember { MomoTtsManager(context) }
    var speakingMessageId by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once. The TTS callback drives which message shows "Arrêter".
    // Both managers are destroyed only when the sheet leaves composition, not when it is merely
    // dismissed.
    DisposableEffect(Unit) {
        ttsManager.setOnSpeakingChanged { messageId -> speakingMessageId = messageId }
        onDispose {
            speechManager.destroy()
            ttsManager.destroy()
        }
    }

    // Demande de la permission micro pour la saisie orale.
    // La saisie texte reste possible même si la permission est refusée.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted && speechEngineInfo.isFullyAvailable) {
                // Consent is checked again here because the permission prompt can come before the
                // notice dialog has ever been accepted. When permission is granted but the engine
                // is not fully available, nothing further happens.
                if (voiceConsentGranted) {
                    speechManager.startListening()
                } else {
                    voiceNoticeDialogVisible = true
                }
            } else if (!granted) {
                Toast.makeText(context, "Microphone non autorisé. Le mode texte reste disponible.", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // RAM info is read once per composition, and first is the total in MB. isRamOk, by contrast,
    // is recomputed on every recomposition from the current selectedModel.
    val ramInfo = remember { aiManager.getRamInfo() }
    val totalRamMb = ramInfo.first
    val isRamOk = aiManager.isRamSufficient(selectedModel)

    // Restore the model state if it is already installed
    LaunchedEffect(Unit) {
        aiManager.checkInstalledState()
        modelState = aiManager.state
    }

    // Automatically run initial prompt if available
    LaunchedEffect(initialPrompt, modelState) {
        if (!initialPrompt.isNullOrBlank() && modelState == AIModelState.READY && chatHistory.value.isEmpty() && !isGenerating.value) {
            val freshQuestion = initialPrompt.trim()
            userQuestion = ""
            // There is no history to include, so the chat prompt is built from an empty list. The
            // trimmed question is passed both as the displayed text and as the final argument, as
            // the send button does.
            val prompt = MomoAIPromptBuilder.buildChatPrompt(emptyList(), freshQuestion)
            executeQuery(
                speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context, currentMode, aiManager,
                freshQuestion, prompt, freshQuestion
            )
        }
    }

    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The file name comes from the text after the last "/" in the URI's last path
                // segment. For example, "primary:Download/model.gguf" gives "model.gguf". With no
                // segment it falls back to "modele-local.gguf".
                val fileName = uri.lastPathSegment?.split("/")?.lastOrNull() ?: "modele-local.gguf"
                // The suffix check is case-sensitive, so "model.GGUF" is rejected. The
                // "critical_error" test below ignores case.
                if (!fileName.endsWith(".gguf")) {
                    importStatusMessage = "Erreur : seuls les fichiers au format .gguf sont pris en charge par moteur GGUF."
                } else if (fileName.contains("critical_error", true)) {
                    importStatusMessage = "Erreur : fichier de modèle corrompu."
                } else {
                    // This coroutine belongs to the sheet's composition scope. If the sheet is
                    // dismissed mid-import, it is cancelled along with the scope.
                    coroutineScope.launch {
                        importStatusMessage = "Importation sécurisée en cours..."
                        val success = aiManager.importModelFromUri(uri, fileName)
                        if (success) {
                            importStatusMessage = "Modèle \"$fileName\" installé et vérifié !"
                            // A successful import replaces the selection with a fixed
                            // "local_imported" model named after the file. Because its
                            // minRequiredRamMb is 0, isRamOk is re-evaluated against that value on
                            // the next recomposition.
                            selectedModel = MomoAIModel(
                                id = "local_imported",
                                name = "Modèle importé : $fileName",
                                parameters = "Importé",
                                sizeInfo = "Stockage local",
                                minRequiredRamMb = 0,
                                recommendedFor30MinutePlaytime = false,
                                fileName = fileName,
                                description = "Fichier local importé depuis le gestionnaire de stockage.",
                                downloadUrlTemplate = ""
                            )
                            // The new model must reach aiManager before checkInstalledState runs,
                            // so the check and the state read after it apply to the imported file.
                            aiManager.selectedModel = selectedModel
                            aiManager.checkInstalledState()
                            modelState = aiManager.state
                        } else {
                            importStatusMessage = "L'importation du modèle a échoué."
                        }
                    }
                }
            }
        }
    )

    // Dismissing by swipe or outside tap stops dictation and speech before handing off to
    // onDismiss. The close button does the same.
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
        // The outer column takes 92% of the height. The inner scroll column takes the remaining
        // weight, so the speech banner and input bar below stay fixed and only the upper part
        // scrolls.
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
                // Mirrors onDismissRequest so both ways of closing stop audio first.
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
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = "Modèle Local Installé",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = MomoInk
                        )
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = if (modelState == AIModelState.READY) Color(0xFFDCFCE7) else Color(0xFFFEF3C7)
                        ) {
                            Text(
                                text = if (modelState == AIModelState.READY) "Prêt Local" else "En attente",
                                fontSize = 10.sp,
                                color = if (modelState == AIModelState.READY) Color(0xFF166534) else Color(0xFF92400E),
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                    
                    Spacer(Modifier.height(6.dp))
                    
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("RAM de votre appareil : ", fontSize = 11.sp, color = MomoMuted)
                        Text("$totalRamMb Mo", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MomoInk)
                        Spacer(Modifier.width(8.dp))
                        Text(if (isRamOk) "(Suffisant ✅)" else "(Trop faible ⚠️)", fontSize = 10.sp, color = if (isRamOk) Color(0xFF166534) else Color(0xFFB42318))
                    }
                    
                    Spacer(Modifier.height(10.dp))
                    
                    Text(
                        text = "Importer votre fichier GGUF",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MomoMuted
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Vos modèles .gguf externes sont stockés uniquement dans ce navigateur, protégés et segmentés par app.",
                        fontSize = 10.sp,
                        color = MomoMuted
                    )
                    
                    Spacer(Modifier.height(10.dp))
                    
                    // The picker accepts any MIME type. The .gguf filter is applied by file name
                    // in the result callback.
                    Button(
                        onClick = { filePickerLauncher.launch("*/*") },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MomoInk)
                    ) {
                        Text("Choisir mon modèle .gguf", fontSize = 12.sp)
                    }
                    
                    importStatusMessage?.let { msg ->
                        Spacer(Modifier.height(6.dp))
                        Text(text = msg, fontSize = 10.sp, color = MomoBlue, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                    }
                }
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

            val clipboardManager = LocalClipboardManager.current
            val chatScrollState = rememberScrollState()

            // Scrolls to the bottom when a message is added or removed, or when generation starts
            // or stops. Text changes inside an existing message do not trigger it.
            LaunchedEffect(chatHistory.value.size, isGenerating.value) {
                chatScrollState.animateScrollTo(chatScrollState.maxValue)
            }
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Quick actions pass a display label and a prompt built from the page. Unlike the
                // typed path, they pass no final question argument.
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
                // One button per MomoAIMode value, each given an equal share of the row width.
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
                        // Clears isGenerating right after stopQuery, without waiting on aiManager,
                        // so the send button is enabled again at once.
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
                        // "Effacer" is offered only when no generation is running. It also stops
                        // speech, since the message being read disappears.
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
                    chatHistory.value.forEach { msg ->
                        val isUser = msg.role == "user"
                        val isThisSpeaking = speakingMessageId == msg.id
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
                                            msg.citations.forEach { citation ->
                                                Surface(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 3.dp),
                                                    shape = RoundedCornerShape(8.dp),
                                                    color = MomoSurface,
                                                    border = BorderStroke(1.dp, MomoLine)
                                                ) {
                                                    Column(
                                                        modifier = Modifier
                                                            .clickable { onOpenUrl?.invoke(citation.url) }
                                                            .padding(8.dp)
                                                    ) {
                                                        Text(citation.title, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MomoNavy, maxLines = 1)
                                                        Text(citation.snippet, fontSize = 9.sp, color = MomoMuted, maxLines = 2)
                                                        Text(citation.url, fontSize = 8.sp, color = MomoBlue, maxLines = 1)
                                                    }
                                                }
                                            }
                                        }

                                        // Replies whose text equals "Réflexion en cours…" or
                                        // starts with "Recherche web" get no Read or Copy row. The
                                        // comparison uses the single "…" character, so text ending
                                        // in three dots would not match.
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
            // dotCount lives inside AnimatedVisibility, so it restarts at 1 each time the
            // indicator appears.
            var dotCount by remember { mutableIntStateOf(1) }
            // Cycles dotCount 1→2→3→1 every 480 ms: at 1.44 s it is back to one dot. The loop
            // reads the live speechState and ends once it leaves LISTENING and PROCESSING. The
            // effect restarts when the state switches between those two.
            LaunchedEffect(speechState) {
                while (speechState == SpeechRecognitionState.LISTENING ||
                    speechState == SpeechRecognitionState.PROCESSING
                ) {
                    delay(480)
                    dotCount = if (dotCount >= 3) 1 else dotCount + 1
                }
            }
            val dots = ".".repeat(dotCount)

            // A tap stops listening in both states, including PROCESSING, unlike the mic button,
            // which ignores taps while processing.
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Single-line field at a fixed 48 dp height. Dictation results replace its content
                // as they arrive.
                OutlinedTextField(
                    value = userQuestion,
                    onValueChange = { userQuestion = it },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .focusRequester(focusRequester),
                    placeholder = { Text("Posez votre question à l'écrit...", fontSize = 12.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MomoBlue,
                        unfocusedBorderColor = MomoLine
                    )
                )

                Spacer(Modifier.width(8.dp))

                // ── Bouton Micro ───────────
                val isListening = speechState == SpeechRecognitionState.LISTENING
                val isProcessing = speechState == SpeechRecognitionState.PROCESSING
                // Red while listening, blue while processing, and light grey with a muted icon
                // when the engine is unavailable. Colour changes are animated over 300 ms.
                val micTint by animateColorAsState(
                    targetValue = when {
                        isListening -> Color(0xFFE11D48)
                        isProcessing -> MomoBlue
                        !speechEngineInfo.isFullyAvailable -> Color(0xFFF1F5F9)
                        else -> MomoBlue
                    },
                    animationSpec = tween(300),
                    label = "mic-tint"
                )
                val micContentColor = when {
                    isListening || isProcessing -> Color.White
                    !speechEngineInfo.isFullyAvailable -> MomoMuted
                    else -> Color.White
                }
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(micTint)
                        .clickable {
                            // Order of checks: an unavailable engine shows its reason, or a
                            // default message. Then LISTENING stops and PROCESSING ignores the
                            // tap. Otherwise the microphone permission is checked, then consent,
                            // and only then does listening start.
                            if (!speechEngineInfo.isFullyAvailable) {
                                Toast.makeText(
                                    context,
                                    speechEngineInfo.reasonIfUnavailable
                                        ?: "La reconnaissance vocale locale n'est pas disponible.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else when (speechState) {
                                SpeechRecognitionState.LISTENING -> speechManager.stopListening()
                                SpeechRecognitionState.PROCESSING -> { /* on attend le résultat */ }
                                else -> {
                                    val hasPermission = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.RECORD_AUDIO
                                    ) == PackageManager.PERMISSION_GRANTED
                                    if (hasPermission) {
                                        if (voiceConsentGranted) {
                                            speechManager.startListening()
                                        } else {
                                            voiceNoticeDialogVisible = true
                                        }
                                    } else {
                                        // When permission is missing, the result callback above
                                        // continues the same flow: consent dialog or listening.
                                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (isListening) Icons.Rounded.Stop else Icons.Rounded.Mic,
                        contentDescription = "Dictée vocale locale",
                        tint = micContentColor,
                        modifier = Modifier.size(20.dp)
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Bouton d'envoi
                Button(
                    onClick = {
                        if (userQuestion.isNotBlank()) {
                            val q = userQuestion.trim()
                            userQuestion = ""
                            keyboardController?.hide()
                            // Recognition results write into userQuestion, so recognition is
                            // stopped after the field is cleared.
                            speechManager.stopListening()

                            // The prompt is built from the history as it stands, before this
                            // question is added.
                            val prompt = MomoAIPromptBuilder.buildChatPrompt(chatHistory.value, q)
                            executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context,
                                currentMode, aiManager, q, prompt, q)
                        }
                    },
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MomoBlue),
                    enabled = !isGenerating.value && userQuestion.isNotBlank() && speechState == SpeechRecognitionState.IDLE
                ) {
                    if (isGenerating.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 1.5.dp)
                    } else {
                        Icon(imageVector = Icons.Rounded.Send, contentDescription = "Envoyer", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }

        } // fin Column extérieure
    } // fin ModalBottomSheet

    // ── Avertissement avant la première dictée vocale ──
    if (voiceNoticeDialogVisible) {
        // Confirming records consent and starts listening immediately. Cancelling or dismissing
        // leaves consent false, so the next mic tap shows this dialog again.
        AlertDialog(
            onDismissRequest = { voiceNoticeDialogVisible = false },
            confirmButton = {
                Button(
                    onClick = {
                        voiceNoticeDialogVisible = false
                        voiceConsentGranted = true
                        speechManager.startListening()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)
                ) {
                    Text("Activer le micro")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { voiceNoticeDialogVisible = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Saisie vocale") },
            text = { Text("Votre question sera dictée au micro puis transcrite dans le champ de saisie.") }
        )
    }
}
