high segment 2
