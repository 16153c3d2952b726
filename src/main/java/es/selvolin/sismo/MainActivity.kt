package es.selvolin.sismo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // "eventId" is put on the intent by the alert notification's tap action; it is null on a
        // normal launch.
        setContent { SismoApp(intent.getStringExtra("eventId")) }
    }
}
