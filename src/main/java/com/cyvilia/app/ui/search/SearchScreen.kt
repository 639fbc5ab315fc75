/*
 * Lets the user type a query and shows the MediaRepository.search results as a grid of
 * ContentCards. The query is Compose state, and each change restarts a LaunchedEffect that waits
 * 300 ms and then replaces the results. Only a query left unchanged for that whole pause reaches
 * the repository. A live TV result is played directly through onPlay; any other result opens its
 * detail through onOpenDetail.
 */
package com.cyvilia.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.ui.home.ContentCard
import com.cyvilia.app.ui.theme.CyviLiaBlack
import kotlinx.coroutines.delay

/** Búsqueda en el servidor, los canales y el catálogo; un canal se reproduce, lo demás abre su ficha. */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onPlay: (String) -> Unit,
) {
    val context = LocalContext.current
    // One repository per screen instance, kept across recompositions.
    val repo = remember { MediaRepository(context) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }

    // Cada cambio cancela la búsqueda anterior; la pausa evita una petición por tecla.
    LaunchedEffect(query) {
        delay(300)
        // The effect also runs for the initial empty query; HomeTest shows that search returns an
        // empty list for blank text without sending any request.
        results = repo.search(query)
    }

    Column(Modifier.fillMaxSize().background(CyviLiaBlack).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Buscar") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        // Adaptive cells at least 140 dp wide, matching ContentCard's fixed width.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The keys are item ids, which LazyVerticalGrid requires to be unique within the list.
            items(results, key = { it.id }) { item ->
                ContentCard(
                    item = item,
                    onClick = { if (item.isLiveTv) onPlay(item.id) else onOpenDetail(item.id) },
                )
            }
        }
    }
}
