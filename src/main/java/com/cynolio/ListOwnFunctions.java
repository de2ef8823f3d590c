package com.cynolio;

public class ListOwnFunctions extends BaseActivity {
}
