package com.tornevan.maxdatos.view.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The home screen that a signed-in user reaches.
 */
public class homeActivity extends AppCompatActivity {
}
