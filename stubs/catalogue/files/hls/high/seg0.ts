high segment 0
