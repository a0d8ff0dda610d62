resource "aws_lb" "front" {
  name = "shop"
}

resource "aws_ecs_service" "api" {
  name          = "api"
  desired_count = 2
}

resource "aws_db_instance" "main" {
  engine = "postgres"
}

resource "aws_iam_role_policy" "api" {
  role = "api"
}
