package com.cynolio;

public class HelpActivity extends BaseActivity {
}
