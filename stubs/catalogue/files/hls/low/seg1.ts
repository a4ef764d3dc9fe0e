low segment 1
