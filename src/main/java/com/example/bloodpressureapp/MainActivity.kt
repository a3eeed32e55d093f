/*
 * Stores blood pressure readings in a Room database and shows them in a Compose list with a chart,
 * asking a Gemini model for advice after each save. The activity builds the database and hands its
 * DAO to the root composable, which owns the input text and advice state and passes them to the
 * form through value/callback pairs. The DAO's query Flow feeds both the record rows and the
 * chart, so any insert or delete refreshes them. Saving runs in the composition's coroutine scope:
 * it inserts first, then awaits the advice text.
 */
package com.example.bloodpressureapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.Color
import androidx.room.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.ai.client.generativeai.GenerativeModel
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottomAxis
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStartAxis
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLineCartesianLayer
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.lineSeries

// Your Gemini API key
const val API_KEY = ""

/**
 * With id defaulting to 0 and autoGenerate set, Room assigns the key on insert, so ids grow with
 * each save.
 */
@Entity
data class BloodPressureRecord(@PrimaryKey(autoGenerate = true) val id: Int = 0, val systolic: Int, val diastolic: Int, val pulse: Int)

@Dao
interface BloodPressureDao {
    /**
     * Newest rows come first, and the Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM BloodPressureRecord ORDER BY id DESC")
    fun getAll(): Flow<List<BloodPressureRecord>>

    @Insert
    suspend fun insert(record: BloodPressureRecord)

    /**
     * Room matches the row to delete by its primary key, so the record passed in needs the id it
     * was read with.
     */
    @Delete
    suspend fun delete(record: BloodPressureRecord)
}

/**
 * Changing the entity's columns means raising this version and supplying a migration.
 */
@Database(entities = [BloodPressureRecord::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): BloodPressureDao
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The database file is named "bp" and opened with default builder settings.
        val dao = Room.databaseBuilder(this, AppDatabase::class.java, "bp").build().dao()
        setContent { BloodPressureApp(dao) }
    }
}

/**
 * Failures are returned as display text rather than thrown, so the caller can show whatever comes
 * back.
 */
suspend fun getAiAdvice(systolic: Int, diastolic: Int, apiKey: String): String {
    // A blank key returns a prompt to set the key without building a model.
    if (apiKey.isBlank()) return "APIキーを設定してください"

    val model = GenerativeModel("gemini-3-flash-preview", apiKey)

    val prompt = """
        最高血圧${systolic}mmHg、最低血圧${diastolic}mmHgでした。
        
        この数値に基づいて、以下の構成で優しく詳しいアドバイスを100文字程度で作成してください：
        1. 数値の状態（一般的な目安と比較して）
        2. 今すぐできる、あるいは今日気をつけるべき生活のコツ（食事、水分、睡眠など）
        3. 明るい励ましの言葉
        
        ※「診断」や「診察」という断定的な言葉は使わないでください。
    """.trimIndent()

    return try {
        val response = model.generateContent(prompt)
        // A response with null text yields a retry message, and non-null text is trimmed.
        response.text?.trim() ?: "回答の生成に失敗しました。もう一度お試しください。"
    } catch (e: Exception) {
        "通信エラー: ${e.localizedMessage}"
    }
}

@Composable
fun BloodPressureApp(dao: BloodPressureDao) {
    val scope = rememberCoroutineScope()
    var sys by remember { mutableStateOf("") }
    var dia by remember { mutableStateOf("") }
    var pulse by remember { mutableStateOf("") }
    var advice by remember { mutableStateOf("") }

    // The list starts empty until the first query emission, so the chart stays hidden at first.
    val records by dao.getAll().collectAsState(initial = emptyList())

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            // The input text and advice live here, so the form only reads values and reports edits
            // through the callbacks.
            BloodPressureInputForm(scope, dao, sys, { sys = it }, dia, { dia = it }, pulse, { pulse = it }, advice, { advice = it }, records)
        }

        // One row per stored reading follows the form item, in the query's newest-first order.
        items(records) { record ->
            BloodPressureRecordItem(record, scope, dao)
        }
    }
}

@Composable
fun BloodPressureInputForm(
    scope: CoroutineScope, dao: BloodPressureDao,
    sys: String, onSysChange: (String) -> Unit,
    dia: String, onDiaChange: (String) -> Unit,
    pulse: String, onPulseChange: (String) -> Unit,
    advice: String, onAdviceChange: (String) -> Unit,
    records: List<BloodPressureRecord>
) {
    val field = Modifier.fillMaxWidth().border(1.dp, Color.Gray)
    BasicText("最高血圧")
    BasicTextField(sys, onSysChange, field)
    BasicText("最低血圧")
    BasicTextField(dia, onDiaChange, field)
    BasicText("脈拍")
    BasicTextField(pulse, onPulseChange, field)
    BasicText("記録", Modifier.clickable {
        // All three fields must parse as integers; for example, "120", "80" and "7x" give a null
        // pulse, and the tap saves nothing and fetches no advice.
        val s = sys.toIntOrNull()
        val d = dia.toIntOrNull()
        val p = pulse.toIntOrNull()
        if (s != null && d != null && p != null) scope.launch {
            // The insert finishes before the advice call, so the new row shows up through the Flow
            // while the advice is still pending. The fields are not cleared.
            dao.insert(BloodPressureRecord(systolic = s, diastolic = d, pulse = p))
            onAdviceChange(getAiAdvice(s, d, API_KEY))
        }
    })
    BasicText(advice)
    BloodPressureGraph(records)
}

@Composable
fun BloodPressureRecordItem(record: BloodPressureRecord, scope: CoroutineScope, dao: BloodPressureDao) {
    BasicText("${record.systolic}/${record.diastolic} 脈拍${record.pulse}")
    BasicText("削除", Modifier.clickable { scope.launch { dao.delete(record) } })
}

@Composable
fun BloodPressureGraph(records: List<BloodPressureRecord>) {
    // At least two readings are needed to draw a line.
    if (records.size < 2) return

    val modelProducer = remember { CartesianChartModelProducer.build() }

    // 先頭10件を逆順にして表示
    val displayRecords = records.take(10).reversed()

    // Runs again whenever the list changes. With 12 rows (ids 12 down to 1), ids 12 to 3 are kept,
    // then reversed to 3 through 12, so the oldest shown reading is on the left.
    LaunchedEffect(records) {
        modelProducer.tryRunTransaction {
            lineSeries {
                // The first series is systolic and the second diastolic, and each point's x
                // position is its index in the displayed list.
                series(displayRecords.map { it.systolic.toFloat() })
                series(displayRecords.map { it.diastolic.toFloat() })
            }
        }
    }

    CartesianChartHost(
        chart = rememberCartesianChart(
            rememberLineCartesianLayer(),
            startAxis = rememberStartAxis(),
            bottomAxis = rememberBottomAxis(),
        ),
        modelProducer = modelProducer,
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
    )
}
