package com.tornevan.maxdatos.view.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The registration screen of a new number.
 */
public class registroActivity extends AppCompatActivity {
}
