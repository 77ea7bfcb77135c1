/*
 * Builds the bottom input row of the AI sheet as a composable object made of a microphone toggle,
 * a single-line question field and a send button. All state is shared through MutableState holders
 * passed in by the caller. The row reads speechState and isGenerating to decide how it looks, and
 * it writes typed text into userQuestion. Tapping the microphone either stops the speech manager
 * or hands off to startVoiceInput. The keyboard Send action and the send button run the same
 * steps: hide the keyboard, take the trimmed text, clear the field and pass the text to
 * executeQuery.
 */
package com.velrirex.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.SpeechEngineInfo
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoSurface
import kotlinx.coroutines.CoroutineScope

/** Input row of the AI sheet: microphone button, question field and send button. */
internal class MomoAISheetInputRow(
    private val speechManager: MomoSpeechManager,
    private val context: Context,
    private val audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val userQuestion: MutableState<String>,
    private val ttsManager: MomoTtsManager,
    private val coroutineScope: CoroutineScope,
    private val aiManager: MomoAIManager,
    private val speechState: MutableState<SpeechRecognitionState>,
    private val speechEngineInfo: SpeechEngineInfo,
    private val voiceConsentGranted: MutableState<Boolean>,
    private val voiceNoticeDialogVisible: MutableState<Boolean>,
    private val isGenerating: MutableState<Boolean>,
    private val chatHistory: MutableState<List<AIChatMessage>>,
    private val currentMode: MutableState<MomoAIMode>
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable function type, callers can place an instance
     * wherever composable content is expected and invoke it like a lambda.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Listening is derived from the shared speechState on every recomposition, so the
            // button colours and the click behaviour follow the speech manager's state rather than
            // a local flag.
            val isListening = speechState.value == SpeechRecognitionState.LISTENING
            // The click lambda is remembered with isListening as a key, so it is rebuilt whenever
            // recognition starts or stops. Without that key the cached lambda would keep the
            // isListening value it captured first and always take the same branch.
            val onMicClick: () -> Unit = remember(isListening, speechManager, context, audioPermissionLauncher) {
                {
                    // A tap while listening stops recognition. Otherwise startVoiceInput receives
                    // the engine info together with the voice consent and notice-dialog states.
                    if (isListening) speechManager.stopListening()
                    else startVoiceInput(
                        context = context, audioPermissionLauncher = audioPermissionLauncher,
                        speechEngineInfo = speechEngineInfo, speechManager = speechManager,
                        voiceConsentGranted = voiceConsentGranted,
                        voiceNoticeDialogVisible = voiceNoticeDialogVisible
                    )
                }
            }
            // A red fill and border mark the listening state; otherwise the button uses the
            // theme's surface and line colours.
            IconButton(
                onClick = onMicClick,
                modifier = Modifier.size(42.dp).clip(CircleShape)
                    .background(if (isListening) Color(0xFFE53935) else MomoSurface)
                    .border(1.dp, if (isListening) Color(0xFFE53935) else MomoLine, CircleShape),
                content = { MomoAISheetMicIcon(isListening) }
            )
            Spacer(Modifier.width(8.dp))
            // Sending is allowed only for non-blank text while no answer is being generated. For
            // example, a field holding three spaces, or any text while isGenerating is true, gives
            // false.
            val canSend = userQuestion.value.isNotBlank() && !isGenerating.value
            OutlinedTextField(
                value = userQuestion.value, onValueChange = { userQuestion.value = it },
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                placeholder = { MomoAISheetPlaceholder() },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, autoCorrectEnabled = true, keyboardType = KeyboardType.Text, imeAction = ImeAction.Send),
                keyboardActions = remember(canSend, keyboardController, userQuestion, speechManager, ttsManager, coroutineScope, context, aiManager) {
                    // The trimmed text is read before the field is cleared, so "  hi " is sent as
                    // "hi" and the field empties at once. The same value is passed as both query
                    // and rawQuestion. The canSend key rebuilds this action whenever sendability
                    // changes, because the check inside uses the captured value.
                    KeyboardActions(onSend = { if (canSend) { keyboardController?.hide(); val query = userQuestion.value.trim(); userQuestion.value = ""; executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context, currentMode, aiManager, query, rawQuestion = query) } })
                },
                singleLine = true, shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = MomoBlue, unfocusedBorderColor = MomoLine)
            )
            Spacer(Modifier.width(8.dp))
            // Sends are blocked twice: through enabled and through the canSend check inside the
            // click. The muted background shows the disabled state, and a permitted click follows
            // the same steps as the keyboard Send action.
            IconButton(
                onClick = remember(canSend, keyboardController, userQuestion, speechManager, ttsManager, coroutineScope, context, aiManager) {
                    {
                        if (canSend) { keyboardController?.hide(); val query = userQuestion.value.trim(); userQuestion.value = ""; executeQuery(speechManager, ttsManager, coroutineScope, isGenerating, chatHistory, context, currentMode, aiManager, query, rawQuestion = query) }
                    }
                },
                modifier = Modifier.size(42.dp).clip(CircleShape)
                    .background(if (canSend) MomoBlue else MomoMuted.copy(alpha = 0.5f)),
                enabled = canSend,
                content = { MomoAISheetSendIcon() }
            )
        }
    }
}
