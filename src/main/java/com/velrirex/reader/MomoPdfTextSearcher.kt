package com.velrirex.reader

import android.content.Context
import android.util.Log
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Momo Browser - Moteur de Recherche Textuelle et d'Indexation PDF
 *
 * Ce composant offre un moteur de recherche robuste s'appuyant sur l'extraction native PDFBox :
 * - extraction optimisée page par page (suspendable et cancellable coopératif)
 * - cache d'index textuel en mémoire protégé des fuites avec invalidation automatique par modification (fichier mis à jour, timestamp ou taille)
 * - gestion totale des PDFs sans couche textuelle en toute sécurité
 * - découpage d'extraits intelligents avec contexte avant et après l'occurrence
 */
object MomoPdfTextSearcher {
    private const val TAG = "MomoPdfSearch"
    
    // Suivi d'initialisation du chargeur de ressources PDFBox
    private var isInitialized = false

    // Cache thread-safe partagé des index
    private val indexCache = mutableMapOf<String, DocumentTextIndex>()
    
    // Nombre maximal de documents en mémoire vive (limite à 2 max pour protéger OOM)
    private const val MAX_CACHED_DOCUMENTS = 2
    
    // Sécurité concourante
    private val cacheLock = Any()
    /**
     * Held across the whole extraction, so only one document is extracted at a time, whatever the
     * file. A Mutex is used because the held section suspends, which a synchronized block cannot
     * span. cacheLock is only held for short map accesses.
     */
    private val buildMutex = Mutex()

    /**
     * Initialisation préalable de l'environnement PDFBox pour éviter les plantages.
     */
    @Synchronized
    fun ensureInitialized(context: Context?) {
        // The flag is only set after init succeeds. A thrown error is swallowed, and the next call
        // tries again.
        if (isInitialized) return
        try {
            context?.applicationContext?.let { app ->
                if (app.assets != null) {
                    PDFBoxResourceLoader.init(app)
                    isInitialized = true
                    Log.i(TAG, "PDFBoxResourceLoader initialisé avec succès.")
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Invalide et purge manuellement l'index d'un document de la mémoire vive.
     * À appeler impérativement après chaque enregistrement destructif (remplacer, effacer une page,
     * insérer une page, ou effacer un fichier).
     */
    fun invalidate(filePath: String) {
        synchronized(cacheLock) {
            try {
                val canonicalPath = File(filePath).canonicalPath
                val existing = indexCache.remove(canonicalPath)
                if (existing != null) {
                    Log.i(TAG, "Index textuel PDF invalidé et libéré de la mémoire.")
                }
            } catch (e: Exception) {
                // If the path cannot be canonicalised, the raw path is removed instead. This
                // matches only entries stored under that exact key.
                indexCache.remove(filePath)
            }
        }
    }

    /**
     * Purge globale du cache en mémoire vive des index textuels
     */
    fun clearCache() {
        synchronized(cacheLock) {
            indexCache.clear()
            Log.i(TAG, "Cache d'indexation PDF entièrement purgé.")
        }
    }

    /**
     * Récupère ou construit une fois l'index mémoire du document concerné.
     * Attention : l'appel s'effectue automatiquement dans le contexte Default.
     *
     * @param onProgress Callback optionnel expliquant la progression d'extraction (page en cours, total)
     */
    suspend fun getOrBuildIndex(
        context: Context,
        file: File,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): DocumentTextIndex? {
        return withContext(Dispatchers.Default) {
            ensureInitialized(context)
            // The canonical path is the cache key, so different spellings of one file share a
            // single entry. The absolute path is used if resolving fails.
            val canonicalPath = try {
                file.canonicalPath
            } catch (e: Exception) {
                file.absolutePath
            }

            // Timestamp and size are read once, before extraction, and stored in the index. If the
            // file changes during extraction, the next call sees a mismatch and rebuilds.
            val lastMod = file.lastModified()
            val fileSize = file.length()

            // Vérification dans le cache sécurisé avec invalidation automatique
            synchronized(cacheLock) {
                val cached = indexCache[canonicalPath]
                if (cached != null && cached.lastModified == lastMod && cached.fileSize == fileSize) {
                    return@withContext cached
                }
            }

            // Verrouillage concourant exclusif pour empêcher plusieurs extractions simultanées
            buildMutex.withLock {
                // Ré-vérification sous verrou après d'éventuelles modifications concurrentes
                synchronized(cacheLock) {
                    // Another coroutine may have finished the same build while this one waited on
                    // buildMutex. Checking again avoids extracting twice.
                    val cached = indexCache[canonicalPath]
                    if (cached != null && cached.lastModified == lastMod && cached.fileSize == fileSize) {
                        return@withContext cached
                    }
                }

                // Démarrage de l'analyse réelle des pages du document PDF
                val startTime = System.currentTimeMillis()
                var document: PDDocument? = null
                try {
                    document = PDDocument.load(file)
                    val totalPages = document.numberOfPages
                    val extractedPages = mutableListOf<IndexedPageText>()
                    var documentHasText = false
                    val stripper = PDFTextStripper()

                    for (i in 0 until totalPages) {
                        // Point de coopération pour annuler l'analyse de fond si le processus est retiré
                        coroutineContext.ensureActive()
                        onProgress?.invoke(i + 1, totalPages)

                        // Extraction stricte page par page
                        stripper.startPage = i + 1
                        stripper.endPage = i + 1
                        val pageText = stripper.getText(document).trim()

                        if (pageText.isNotEmpty()) {
                            documentHasText = true
                        }

                        // Empty pages are still added, so list position equals pageIndex.
                        // getPageText relies on this.
                        extractedPages.add(
                            IndexedPageText(
                                pageIndex = i,
                                pageNumber = i + 1,
                                rawText = pageText,
                                lowerText = pageText.lowercase(Locale.ROOT)
                            )
                        )
                    }

                    val duration = System.currentTimeMillis() - startTime
                    val newIndex = DocumentTextIndex(
                        filePath = file.absolutePath,
                        lastModified = lastMod,
                        fileSize = fileSize,
                        hasText = documentHasText,
                        totalPages = totalPages,
                        pages = extractedPages,
                        extractionDurationMs = duration
                    )

                    synchronized(cacheLock) {
                        // Nettoyage du cache si limite dépassée : le plus ancien index ajouté part le premier
                        while (indexCache.size >= MAX_CACHED_DOCUMENTS) {
                            val firstKey = indexCache.keys.firstOrNull()
                            if (firstKey != null) {
                                indexCache.remove(firstKey)
                            } else {
                                break
                            }
                        }
                        indexCache[canonicalPath] = newIndex
                    }

                    return@withContext newIndex
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Échec de l'indexation textuelle PDF de ${file.name}", e)
                    // Retour d'un index vide "non consultable" pour conserver le service ouvert
                    return@withContext DocumentTextIndex(
                        filePath = file.absolutePath,
                        lastModified = lastMod,
                        fileSize = fileSize,
                        hasText = false,
                        totalPages = 0,
                        pages = emptyList(),
                        extractionDurationMs = System.currentTimeMillis() - startTime
                    )
                } finally {
                    // Runs on both the success and failure paths, so the document is always
                    // released.
                    document?.close()
                }
            }
        }
    }

    /**
     * Cherche une chaîne textuelle de manière ultra optimisée à l'intérieur du cache mémoire.
     */
    suspend fun search(
        context: Context,
        file: File,
        query: String,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): PdfSearchResult {
        return withContext(Dispatchers.Default) {
            val normalizedQuery = query.trim()
            // No index is built here. The result reports zero pages and hasText true.
            if (normalizedQuery.isEmpty() || !file.exists()) {
                return@withContext PdfSearchResult(
                    query = query,
                    totalMatches = 0,
                    occurrences = emptyList(),
                    hasText = true,
                    totalPages = 0
                )
            }

            // On vérifie si une version fraîche du fichier est déjà en cache
            val canonicalPath = try {
                file.canonicalPath
            } catch (e: Exception) {
                file.absolutePath
            }
            // This is read before getOrBuildIndex runs, so it reflects the cache state at that
            // moment. It decides whether indexing time is reported.
            val isFromCache = synchronized(cacheLock) {
                val cached = indexCache[canonicalPath]
                cached != null && cached.lastModified == file.lastModified() && cached.fileSize == file.length()
            }

            val searchStart = System.currentTimeMillis()
            
            // Récupération ou construction de l'index (garanti sécurisé)
            val index = getOrBuildIndex(context, file, onProgress)
                ?: return@withContext PdfSearchResult(query, 0, emptyList(), false, 0)

            val totalIndexDuration = if (!isFromCache) index.extractionDurationMs else 0L
            // The query is lowered with Locale.ROOT, the same locale as lowerText, so case folding
            // matches on both sides.
            val queryLower = normalizedQuery.lowercase(Locale.ROOT)
            
           val allOccurrences = mutableListOf<PdfSearchOccurrence>()
            var docTotalMatches = 0

            for (page in index.pages) {
                // Coopération de l'annulation
                coroutineContext.ensureActive()

                val lower = page.lowerText
                if (lower.isEmpty()) continue

                // Balayage par itération sur le texte minuscule pré-calculé
                var matchesInPage = 0
                var bestSnippet: String? = null
                
                var startIndex = 0
                while (startIndex < lower.length) {
                    val foundIndex = lower.indexOf(queryLower, startIndex)
                    if (foundIndex < 0) break

                    matchesInPage++
                    docTotalMatches++

                    // Construction de la phrase extraite autour du premier résultat de la page
                    if (bestSnippet == null) {
                        val before = 35 // nombre de caractères avant
                        val after = 55  // nombre de caractères après
                        val beginIdx = (foundIndex - before).coerceIn(0, page.rawText.length)
                        // Offsets come from lowerText but slice rawText, which can be shorter, so
                        // both ends are clamped to rawText's length. Example: a hit at 10 with a
                        // 4-char query gives begin 0 and end 69, or the page length if shorter.
                        val endIdx = (foundIndex + queryLower.length + after).coerceAtMost(page.rawText.length)
                        
                        val extractedPhrase = page.rawText.substring(beginIdx, endIdx)
                            .replace(Regex("\\s+"), " ") // fusionner espaces doubles
                            .trim()
                            
                        // Ellipses are added on both sides even when the snippet reaches the start
                        // or end of the page.
                        bestSnippet = "…$extractedPhrase…"
                    }

                    // Avancée itérative immédiate (protection d'un éventuel query vide de garde en entrée)
                    startIndex = foundIndex + queryLower.length.coerceAtLeast(1)
                }

                if (matchesInPage > 0) {
                    allOccurrences.add(
                        PdfSearchOccurrence(
                            pageIndex = page.pageIndex,
                            pageNumber = page.pageNumber,
                            snippet = bestSnippet ?: "Occurrence trouvée à la page ${page.pageNumber}",
                            countOnPage = matchesInPage
                        )
                    )
                }
            }

            // The timed window includes the getOrBuildIndex call, so a fresh build's extraction
            // time is subtracted to leave only the scan time. The result is floored at 1 ms when
            // reported.
            val searchDuration = System.currentTimeMillis() - searchStart - (if (!isFromCache) totalIndexDuration else 0L)

            PdfSearchResult(
                query = query,
                totalMatches = docTotalMatches,
                occurrences = allOccurrences,
                hasText = index.hasText,
                totalPages = index.totalPages,
                isCacheHit = isFromCache,
                extractionDurationMs = totalIndexDuration,
                searchDurationMs = searchDuration.coerceAtLeast(1L)
            )
        }
    }

    /**
     * Extrait le texte d'une page spécifique
     */
    suspend fun getPageText(context: Context, file: File, pageIndex: Int): String? {
        return withContext(Dispatchers.Default) {
            val index = getOrBuildIndex(context, file) ?: return@withContext null
            index.pages.getOrNull(pageIndex)?.rawText?.trim()
        }
    }
}
