low segment 0
