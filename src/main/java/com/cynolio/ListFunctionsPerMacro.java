package com.cynolio;

public class ListFunctionsPerMacro extends BaseActivity {
}
